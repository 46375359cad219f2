/*
 * A fragment dialog that announces a new connection, showing the tutor's first name in a formatted
 * message, the tutor's avatar and a stored user profile image. It closes itself five seconds after
 * it was last resumed. The tutor comes from the newInstance arguments on first creation and from
 * saved state afterwards, both under the same key.
 */
package com.EvmeVan.ui.tutors;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.ui.view.RoundedImageView;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

public class TutorConnectionDialog extends DialogFragment {

    private static final String EXTRA_TUTOR = "tutor";
    private Tutor               tutor;
    private Handler             handler;
    private Runnable            dismissRunnable;


    public static TutorConnectionDialog newInstance(Tutor tutor) {
        TutorConnectionDialog dialog = new TutorConnectionDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_TUTOR, tutor);
        dialog.setArguments(bundle);
        return dialog;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tutor_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once saved state exists it is preferred over the arguments; onSaveInstanceState writes
        // the tutor under the same key.
        if (savedInstanceState == null) {
            tutor = getArguments().getParcelable(EXTRA_TUTOR);
        } else {
            tutor = savedInstanceState.getParcelable(EXTRA_TUTOR);
        }

        final String tutorName = tutor.first_name.getValue();
        final String connectionText = String.format(getResources().getString(R.string.connection_dialog_text), tutorName);

        TextView connection = (TextView) view.findViewById(R.id.tutor_connection_text);
        connection.setText(connectionText);

        final SimpleDraweeView tutorImage = (SimpleDraweeView) view.findViewById(R.id.tutorImage);
        final String path = tutor.avatar.getValue();
        if (!TextUtils.isEmpty(path)) {
            tutorImage.setImageURI(Uri.parse(path));
        }

        RoundedImageView userImage  = (RoundedImageView) view.findViewById(R.id.userImage);
        // Loads a stored profile image file; if present it is cropped square by getSquareBitmap
        // before display, otherwise the layout's default image stays.
        Bitmap image = ImageUtil.getImageBitmap(getActivity(), "fb_user_profile.jpg");
        if (image != null) {
            image = LtgUtilities.getSquareBitmap(image);
            userImage.setImageBitmap(image);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_TUTOR, tutor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before content is added to the window, which is why it happens
        // here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The handler and runnable exist only once a dialog has been created, which is what the
        // null checks in onPause and onResume guard against.
        handler = new Handler();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                TutorConnectionDialog.this.dismiss();
            }
        };
        handler.postDelayed(dismissRunnable, 5000);

        return dialog;
    }

    /**
     * Cancels the pending dismiss so it cannot fire while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
        }
    }

    /**
     * Removing before reposting keeps at most one pending dismiss, and the five-second countdown
     * restarts on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
            handler.postDelayed(dismissRunnable, 5000);
        }
        // Width is fixed at 300 passed through convertToPixels and height wraps its content.
        // getDialog returns null when the fragment is not being shown as a dialog.
        if (getDialog() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = LtgUtilities.convertToPixels(300);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
    }
}
