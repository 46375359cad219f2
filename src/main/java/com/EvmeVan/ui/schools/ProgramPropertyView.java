/*
 * A flexbox row that shows a title over an HTML-formatted description, together with a
 * RecyclerView view holder and a small value type used to bind one title and description pair into
 * such a row. Each of the three constructors runs the same init, so a row built in code or from
 * XML gets the same child layout, padding, bottom border, wrapping and spacing. Binding writes the
 * title straight into the view's field and sends the description through setDescription.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;
import com.google.android.flexbox.FlexboxLayout;

public class ProgramPropertyView extends FlexboxLayout {

    TextView title, description;

    public ProgramPropertyView(@NonNull Context context) {
        super(context);
        init();
    }

    public ProgramPropertyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramPropertyView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inflate attaches the layout's children to this view, so initView has to run after it to find
     * title and description.
     */
    private void init() {
        inflate(getContext(), R.layout.view_program_property, this);
        initView(this);
        setBackgroundResource(R.drawable.border_bottom);

        // The one converted value pads all four sides.
        int padding = LtgUtilities.convertToPixels(20);
        setPadding(padding, padding, padding, padding);
        setAlignItems(FlexboxLayout.ALIGN_ITEMS_STRETCH);
        setJustifyContent(FlexboxLayout.JUSTIFY_CONTENT_SPACE_BETWEEN);
        setFlexWrap(FlexboxLayout.FLEX_WRAP_WRAP);

        // Full width and wrapped height, so a row created in code, as newViewHolder does, spans
        // its parent.
        ViewGroup.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    private void initView(View rootView) {
        title = (TextView) rootView.findViewById(R.id.title);
        description = (TextView) rootView.findViewById(R.id.description);
    }

    /**
     * Html.fromHtml turns tags in the value into styled text instead of showing them literally.
     */
    public void setDescription(String value) {
        description.setText(Html.fromHtml(value));
    }

    static class ProgramPropertyViewHolder extends RecyclerView.ViewHolder {
        ProgramPropertyView programPropertyView;

        ProgramPropertyViewHolder(View itemView) {
            super(itemView);
            // The cast needs itemView to be a ProgramPropertyView, which newViewHolder always
            // supplies.
            programPropertyView = (ProgramPropertyView) itemView;
        }

        void setProgramProperty(ProgramProperty programProperty) {
            programPropertyView.title.setText(programProperty.title);
            programPropertyView.setDescription(programProperty.description);
        }
    }

    static ProgramPropertyViewHolder newViewHolder(Context context) {
        ProgramPropertyView programPropertyView = new ProgramPropertyView(context);
        return new ProgramPropertyViewHolder(programPropertyView);
    }

    static class ProgramProperty {
        String title;
        String description;

        ProgramProperty(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

}
