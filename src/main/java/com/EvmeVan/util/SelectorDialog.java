package com.EvmeVan.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

import java.util.ArrayList;

/**
 * This class represents a popup selection menu
 */
public class SelectorDialog {

    /**
     * Any value other than ATTACH_TO_BOTTOM shows the popup above the view.
     */
    public static final int ATTACH_TO_BOTTOM = 1;
    public static final int ATTACH_TO_TOP = 0;

    protected Context context;

    protected PopupWindow dialog;

    private FrameLayout rootView;

    private OnShowListener onShowListener;

    /**
     * The context must be an LtgActivity, because this constructor and createDailogButton cast it.
     */
    @SuppressLint("InflateParams")
    public SelectorDialog(Context context) {
        this.context = context;

        View inflatedView = createRootView();

        // Called from the constructor before subclass fields are initialized, so overrides of
        // createRootView and the size getters must not rely on them.
        dialog = new PopupWindow(inflatedView, getWidthParams(), getHeightParams());

        dialog.setFocusable(true);
        dialog.setTouchable(true);
        dialog.setOutsideTouchable(false);
        // PopupWindow needs a background drawable to dismiss on back press on older Android
        // versions.
        dialog.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.empty, null));
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lightForground();
            }
        });
        // show always calls this listener, so setting it to null makes show throw.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });

        rootView = (FrameLayout) ((LtgActivity) context).findViewById(android.R.id.content);
        // Alpha starts at 0, so the dim foreground stays invisible until the popup shows. The
        // listeners animate it between 0 and 125.
        rootView.setForeground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.foreground_dialog, null));
        rootView.getForeground().setAlpha(0);
    }

    /**
     * Returns the popup window of the selector dialog
     * @return The popup window of the selector dialog
     */
    public PopupWindow getPopupWindow() {
        return dialog;
    }

    /**
     * Gets the width of the popup window
     * @return The width of the popup window
     */
    protected int getWidthParams() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Gets the height of the popup window
     * @return The height of the popup window
     */
    protected int getHeightParams() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Creates the root view of the selector dialog
     * @return The root view of the selector dialog
     */
    protected View createRootView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.dialog_selector, null);
    }

    /**
     * Attaches the dialog to the specific buttonView so the dialog will appear when the button is clicked
     * @param buttonView - the button that will trigger the dialog
     */
    public void attach(final View buttonView) {
        attach(buttonView, ATTACH_TO_BOTTOM);
    }

    /**
     * Attaches the dialog to the specific buttonView so the dialog will appear when the button is clicked
     * @param buttonView - the button that will trigger the dialog
     * @param attachDirection - the attach direction which the dialog will show up. It can be top or bottom
     */
    public void attach(final View buttonView, final int attachDirection) {
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show(buttonView, attachDirection);
            }
        });
    }

    /**
     * Returns whether the dialog is currently showing
     * @return True if the dialog is currently showing. False otherwise
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Shows the popup window of the selector dialog next to the specified view and attach to the bottom
     * @param buttonView - The view that will trigger the dialog
     */
    public void show(View buttonView) {
        show(buttonView, ATTACH_TO_BOTTOM);
    }

    /**
     * Shows the popup window of the selector dialog next to the specified view
     * @param buttonView - The view that will trigger the dialog
     * @param attachDirection - the attach direction which the dialog will show up. It can be top or bottom
     */
    public void show(View buttonView, int attachDirection) {
        if(attachDirection == ATTACH_TO_BOTTOM)
            dialog.showAsDropDown(buttonView);
        else {

            // measure(0, 0) passes UNSPECIFIED specs, so the content height is known before the
            // popup is shown. Example: content 300 px and button 48 px give a y offset of -348,
            // placing the popup above the button.
            dialog.getContentView().measure(0, 0);
            int marginBottom = dialog.getContentView().getMeasuredHeight() + buttonView.getHeight();
            dialog.showAsDropDown(buttonView, 0, -marginBottom);
        }

        onShowListener.onShow();
    }

    /**
     * Creates a button inside the dialog and returns the created button
     * @return The created button
     */
    public Button createDailogButton() {

        // Inflating with the parent but attachToRoot false gives the button layout params of the
        // parent's type without adding it.
        Button dialogButton = (Button) ((LtgActivity)context).getLayoutInflater().inflate(R.layout.button_dialog,
                                     (ViewGroup) dialog.getContentView(), false);
        ((ViewGroup)dialog.getContentView()).addView(dialogButton);

        // Reset the top margin if this is the first button
        if(((ViewGroup)dialog.getContentView()).getChildCount() == 1) {
            ((ViewGroup.MarginLayoutParams) dialogButton.getLayoutParams()).topMargin = 0;
        }
        
        return dialogButton;
    }

    /**
     * Creates a title which is a text view and returns the text view
     * @return The created title
     */
    public TextView createTitle() {

        TextView title = new TextView(context);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setTextColor(context.getResources().getColor(R.color.gray));

        ((ViewGroup)dialog.getContentView()).addView(title);

        int paddingLeft = LtgUtilities.convertToPixels(3);
        int paddingTop = LtgUtilities.convertToPixels(5);

        // Another child already precedes the title, so it gets more top spacing.
        if(((ViewGroup)dialog.getContentView()).getChildCount() > 1)
            paddingTop = LtgUtilities.convertToPixels(15);

        title.setPadding(paddingLeft, paddingTop, 0, 0);

        return title;
    }
    
    /**
     * Returns all the buttons in the selector dialog
     * @return All the buttons inside the dialog
     */
    public ArrayList<Button> getButtons() {
    	ArrayList<Button> buttons = new ArrayList<Button>();
        // Only children that are buttons are collected.
        ViewGroup dialogContentView = ((ViewGroup)dialog.getContentView());
        for(int i = 0; i < dialogContentView.getChildCount(); i++)
        	if(dialogContentView.getChildAt(i) instanceof Button)
        		buttons.add((Button) dialogContentView.getChildAt(i));
    	return buttons;
    }

    /**
     * Dismiss the dialog
     */
    public void dismiss() {
        dialog.dismiss();
    }
    
    public void setOnShowListener( OnShowListener onShowListener ) {
        this.onShowListener = onShowListener;
    }
    
    public interface OnShowListener {
        void onShow();
    }
    
    /**
     * Set on dismiss listener, replacing the default one that lightens the foreground
     * @param onDismissListener - the listener to call when the dialog is dismissed
     */
    public void setOnDismissListener( PopupWindow.OnDismissListener onDismissListener ) {
        // The foreground is no longer lightened on dismiss unless the new listener calls
        // lightForground.
        dialog.setOnDismissListener( onDismissListener );
    }

    public void lightForground() {
        // Starts from 125 whatever the current alpha is.
        final ObjectAnimator oa = ObjectAnimator.ofInt(rootView.getForeground(), "alpha", 125, 0);
        oa.setDuration(300);
        oa.start();
    }

    public void darkForground() {
        final ObjectAnimator oa = ObjectAnimator.ofInt(rootView.getForeground(), "alpha", 0, 125);
        oa.setDuration(300);
        oa.start();
    }

}
