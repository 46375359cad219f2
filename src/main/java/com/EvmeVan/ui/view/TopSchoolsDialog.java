/*
 * Shows a borderless, transparent-backed popup that promotes the top-schools screen and swaps its
 * picture for a second frame animation after a short delay. onViewCreated reads the layout's
 * initial animation only to time that delay. It posts the ChangeAnimation runnable, wires both
 * buttons to one listener and logs a "Popup" analytics event. ChangeAnimation stores the animation
 * it starts in the animationDrawable field, and onPause stops it through that field.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.ui.schools.TopSchoolsActivity;

public class TopSchoolsDialog extends DialogFragment {

    private TextView mSubmitButton;
    private TextView mXButton;
    private ImageView mAnimationImage;
    /**
     * Holds the animation started by ChangeAnimation; it stays null until that runnable has run.
     */
    private AnimationDrawable animationDrawable;
    private Handler mAnimationHandler;

    public static TopSchoolsDialog newInstance() {
        return new TopSchoolsDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_top_schools, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mXButton = (TextView) view.findViewById(R.id.x_close);
        mSubmitButton = (TextView) view.findViewById(R.id.submit_button);
        mAnimationImage = (ImageView) view.findViewById(R.id.top_school_img);
        // The image in dialog_top_schools must hold an AnimationDrawable, or this cast throws
        // ClassCastException; only its frame count is used here.
        AnimationDrawable animationDrawable = (AnimationDrawable )mAnimationImage.getDrawable();
        mAnimationHandler = new Handler(Looper.getMainLooper());
        // Allows 50 ms per frame of the first animation before switching, so 20 frames gives a
        // 1000 ms delay. The main looper keeps the later view changes on the UI thread.
        mAnimationHandler.postDelayed(ChangeAnimation, 50 * animationDrawable.getNumberOfFrames());
        mXButton.setOnClickListener(onClickListener);
        mSubmitButton.setOnClickListener(onClickListener);
        new AnalyticsEvent("Popup").set("Popup Type", "Top Schools").send();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the dialog gets content, so it is done here rather
        // than after the view is inflated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Compares the clicked view with the buttons found in onViewCreated. The close button
     * dismisses the dialog, while the submit button opens TopSchoolsActivity and logs a click
     * without dismissing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mXButton) && getDialog() != null) {
                getDialog().dismiss();
            }

            if (v.equals(mSubmitButton)) {
                startActivity(new Intent(getActivity(), TopSchoolsActivity.class));
                new AnalyticsEvent("Top Schools Popup Click").send();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        if (getDialog() != null) {
        }
    }

    private Runnable ChangeAnimation = new Runnable() {
        @Override
        public void run() {
            // The delayed runnable can fire after the fragment is detached, when getResources
            // would throw, so nothing runs unless the fragment is still added.
            if (isAdded()) {
                try{
                    mAnimationImage.setImageDrawable (ResourcesCompat.getDrawable(getResources(),R.drawable.animation_top_school_last, null));
                    animationDrawable = (AnimationDrawable )mAnimationImage.getDrawable();
                    animationDrawable.start();
                } catch (java.lang.OutOfMemoryError e) {
                    Log.e("LTG", "Loading animation", e);
                    if (animationDrawable != null && animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Null when onPause comes before the delayed runnable has started an animation.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}
