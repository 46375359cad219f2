/*
 * A closable popup, its width computed from 300 by LtgUtilities.convertToPixels, that is anchored
 * to a given view and invites the user into the school matcher. The constructor wires the close
 * button to dismiss and the action button to start SchoolMatcherStartActivity from the passed
 * activity. newInstance attaches the anchor, and toggleVisibility opens or closes the popup.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

public class SchoolMatcherPopup extends SelectorDialog{
    private View anchorView;
    private View view;

    public SchoolMatcherPopup(final Activity activity) {
        super(activity);
        View view = dialog.getContentView();

        view.findViewById(R.id.x_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.go_to_matcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing on this path dismisses the popup, so it remains open after the matcher
                // is launched.
                activity.startActivity(new Intent(activity , SchoolMatcherStartActivity.class));
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });
    }

    /**
     * The activity serves both as context and as the launcher of the matcher; anchorView is set
     * only here, so toggleVisibility needs an instance built this way.
     */
    public static SchoolMatcherPopup newInstance(View anchorView,final Activity activity) {
        SchoolMatcherPopup dialog = new SchoolMatcherPopup(activity);

        dialog.anchorView = anchorView;
        return dialog;
    }

    @Override
    protected View createRootView() {
        view = LayoutInflater.from(context).inflate(R.layout.popup_school_matcher, null);
        return view;
    }

    public void toggleVisibility() {
        if (isShowing())
            dismiss();
        else {
            show(anchorView, 1);
        }
    }
    @Override
    protected int getWidthParams() {
        return LtgUtilities.convertToPixels(300.0F);
    }
}
