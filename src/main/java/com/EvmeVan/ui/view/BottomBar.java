/*
 * A bottom navigation item: a label with an icon drawn above it, both colored by selection state.
 * Label and icon come from the BottomBar styled attributes when built from XML. The Context-only
 * constructor passes null and leaves both unset. init inflates the layout and then calls draw to
 * apply text and tint. setSelected reruns draw so the colors follow the selected state.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

public class BottomBar extends LinearLayout {

    private String title;
    private Drawable icon;
    private TextView titleView;

    public BottomBar(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(attributes);
    }

    public BottomBar(Context context) {
        super(context);
        init(null);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributes) {

        if(attributes != null){
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attributes,
                    R.styleable.BottomBar, 0, 0
            );

            try {
                this.title = a.getString(R.styleable.BottomBar_label);
                this.icon = a.getDrawable(R.styleable.BottomBar_icon);
            } finally {
                // Recycling in finally returns the TypedArray even if reading a value throws.
                a.recycle();
            }
        }

        inflate(getContext(), R.layout.bottom_bar, this);

        titleView = (TextView) findViewById(R.id.title);

        draw();
    }

    private void draw(){

        titleView.setText(title);

        int darkenOpacity50 = getResources().getColor(R.color.darken_opacity_50);
        int primary = getResources().getColor(R.color.primary);

        // Selected uses the primary color for text and icon. Otherwise both use darken_opacity_50.
        if(isSelected()){
            titleView.setTextColor(primary);
            // The field is replaced by the tinted result, so each later draw tints that drawable
            // again.
            if(icon != null) icon = Util.setTint(icon, primary);
        } else{
            titleView.setTextColor(darkenOpacity50);
            if(icon != null) icon = Util.setTint(icon, darkenOpacity50);
        }

        // The icon goes in the top slot, above the label, sized to its intrinsic bounds.
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so that isSelected() inside draw already returns the new state.
        super.setSelected(selected);
        draw();
    }
}
