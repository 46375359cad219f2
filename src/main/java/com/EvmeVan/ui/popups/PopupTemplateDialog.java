/*
 * Shows a stored popup full-screen, styled from its template: an icon, a headline, an optional
 * subtitle and body, a Fresco-loaded image with a play overlay when a video exists, a background
 * variant, optional complete and skip buttons, and up to two action buttons. The popup travels in
 * the fragment arguments and is written back into saved state, while the listener lives only in a
 * field. onViewCreated fills the layout and sends a visit analytics event. The close button, the
 * back key and cancel report onClosed and dismiss. Skip and complete report onSkipped, and action
 * buttons report onActionClicked.
 */
package com.EvmeVan.ui.popups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Action.ActionType;
import com.EvmeVan.db.content.ActionBox;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.Popup.PopupType;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.db.content.PopupTemplate.TemplateType;
import com.EvmeVan.ui.schools.SchoolVideoActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class PopupTemplateDialog extends DialogFragment {

    private static final String EXTRA_POPUP = "popup";

    protected ImageView icon;

    protected TextView title;

    protected RecyclerView buttons;

    protected TextView subtitle;

    protected View rootView;

    protected View xClose;

    protected TextView body;

    protected TextView skipButton;

    protected ImageView buildingImage;

    protected SimpleDraweeView image;

    protected ImageView play;

    /**
     * Shown in place of imageFrame when the image fails to load.
     */
    protected View error_layout;

    protected FrameLayout imageFrame;

    protected ImageView backgroundView;

    protected Button completeButton;

    protected ImageView xCloseImage;

    /**
     * Sticky actions from the action box, cut down to at most two; null when no list is built.
     */
    private List<Action> actions;

    private PopupDialogListener listener;

    private Popup popup;

    public static PopupTemplateDialog newInstance(Popup popup, PopupDialogListener listener) {
        PopupTemplateDialog popupDialog = new PopupTemplateDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_POPUP, popup);
        popupDialog.setArguments(bundle);
        // The listener is not part of the saved state. After the system recreates the fragment it
        // is null: callbacks are dropped, and skip and complete just close the dialog.
        popupDialog.listener = listener;
        return popupDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated dialog keeps the popup it
        // was showing.
        if (savedInstanceState != null) {
            popup = savedInstanceState.getParcelable(EXTRA_POPUP);
        } else {
            popup = getArguments().getParcelable(EXTRA_POPUP);
        }

        initView(view);

        // A missing popup type counts as TemplateOnly and hides the action list. With any other
        // type but no action box or sticky actions, no adapter is attached and the list shows
        // nothing.
        if (popup.type.getValue() == null || popup.type.getValue() == PopupType.TemplateOnly.ordinal()) {
            buttons.setVisibility(View.GONE);
        } else {
            ActionBox actionBox = popup.action_box.get();
            if (actionBox != null && actionBox.sticky_actions != null) {
                actions = actionBox.sticky_actions.getAll();
                // Four actions, for example, become the first two. They are copied into a new
                // ArrayList so the field does not hold a subList view backed by the full list.
                if (actions.size() > 2)
                    actions = new ArrayList<Action>(actions.subList(0, 2));
                buttons.setLayoutManager(new WrapContentLinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
                buttons.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.action_divider)));
                buttons.setAdapter(new ActionsAdapter());
            }
        }

        if (popup.template != null && popup.template.get() != null) {
            final PopupTemplate template = popup.template.get();
            // Any icon_type other than 0 or 1 leaves the icon from the layout unchanged.
            if (template.icon_type.getValue() == 0) {// coffee
                icon.setImageDrawable(Util.setTint(getResources().getDrawable(R.drawable.ic_popup_coffee), Color.parseColor("#bddee9")));
            } else if (template.icon_type.getValue() == 1) {// gate
                icon.setImageResource(R.drawable.quiz_gate);
            }
            title.setText(template.headline.getValue());
            String sub = template.sub_headline.getValue();
            if (TextUtils.isEmpty(sub)) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setText(sub);
            }
            String bodyString = template.body.getValue();
            if (TextUtils.isEmpty(bodyString)) {
                body.setVisibility(View.GONE);
            } else {
                body.setText(bodyString);
            }
            // With no image URL the whole image frame is hidden, so the play overlay never
            // appears.
            if (!TextUtils.isEmpty(template.image_url.getValue())) {
                DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(new ControllerListener<ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        // The load can finish after the fragment is detached or its view
                        // destroyed, so the view is checked before touching the progress bar. Play
                        // only becomes visible once the final image is set and the template has a
                        // video URL.
                        if (isAdded() && getView() != null) {
                            getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(template.video_url.getValue())) {
                                play.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        imageFrame.setVisibility(View.GONE);
                        error_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                }).setUri(Uri.parse(template.image_url.getValue()))
                        .setAutoPlayAnimations(true).build();
                image.setController(controller);

                GenericDraweeHierarchy hierarchy = image.getHierarchy();
                image.setHierarchy(hierarchy);
            } else {
                imageFrame.setVisibility(View.GONE);
            }

            // A null background_type keeps the layout's own background. 0 gives clouds on white
            // and 1 the building image on white. Any other value, for example 2 or 3, gives the
            // onboarding background with white text and close icon. Action buttons check for
            // exactly 2, so with 3 the background is dark but the buttons use btn_darken.
            Integer backgroundType = template.background_type.getValue();
            if (backgroundType != null) {
                backgroundView.setBackgroundResource(android.R.color.white);
                if (backgroundType == 0) {
                    backgroundView.setImageResource(R.drawable.popup_clouds);
                } else if (backgroundType == 1) {
                    buildingImage.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setBackgroundResource(R.drawable.background_onboarding);
                    title.setTextColor(Color.WHITE);
                    subtitle.setTextColor(Color.WHITE);
                    body.setTextColor(Color.WHITE);
                    skipButton.setTextColor(Color.WHITE);
                    xCloseImage.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                    completeButton.setBackgroundResource(R.drawable.btn_primary);

                }
            }

            // The complete button is shown only when the template gives it a title.
            String completeButtonTitle = template.complete_button_title.getValue();
            if (TextUtils.isEmpty(completeButtonTitle)) {
                completeButton.setVisibility(View.GONE);
            } else {
                completeButton.setVisibility(View.VISIBLE);
                completeButton.setText(completeButtonTitle);
            }
        }
        // The skip title comes from the popup itself, not the template, so it applies even when
        // there is no template.
        String skipText = popup.skip_title.getValue();
        if (TextUtils.isEmpty(skipText)) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setText(skipText);
        }

        // Popup Type and Popup Name are always sent. Template Type is added only when a template
        // exists.
        AnalyticsEvent event = new AnalyticsEvent("Visited EotS Popup")
                .set("Popup Type", Util.getEnumValue(PopupType.class, popup.type.getValue()).toString());
        if (popup.template != null && popup.template.get() != null)
            event.set("Template Type", Util.getEnumValue(TemplateType.class, popup.template.get().type.getValue()));
        event.set("Popup Name", popup.name.getValue())
                .increment().send();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A translucent, full-screen, untitled dialog; the layout supplies everything visible.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the dim flag so the screen behind is not darkened.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        wlp.windowAnimations = R.style.popupAnimation;
        window.setAttributes(wlp);
        // Stretches the window to the whole screen after the attributes are applied.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Routes cancellation to onClosed so the listener hears about it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClosed();
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume. The back key is handled here so the listener hears
        // onClosed, and the key is consumed. Consuming it stops the default cancel handling, so
        // onClosed is not reported a second time.
        if (isAdded() && getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface popUpDialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onClosed();
                        // Allows dismissal even if the activity's state has already been saved.
                        dismissAllowingStateLoss();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_POPUP, popup);
    }

    private void initView(View rootView) {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(com.EvmeVan.R.id.title);
        buttons = (RecyclerView) rootView.findViewById(R.id.buttons);
        subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        xClose = rootView.findViewById(R.id.x_close);
        body = (TextView) rootView.findViewById(R.id.body);
        skipButton = (TextView) rootView.findViewById(R.id.skip_button);
        buildingImage = (ImageView) rootView.findViewById(R.id.building_image);
        image = (SimpleDraweeView) rootView.findViewById(R.id.image);
        play = (ImageView) rootView.findViewById(R.id.play);
        imageFrame = (FrameLayout) rootView.findViewById(R.id.image_frame);
        backgroundView = (ImageView) rootView.findViewById(R.id.background_image);
        completeButton = (Button) rootView.findViewById(R.id.completeButton);
        xCloseImage = (ImageView) rootView.findViewById(R.id.x_close_image);
        error_layout = rootView.findViewById(R.id.video_error_layout);
        // Only these four views share the click dispatcher below; action buttons get their own
        // listeners in the adapter.
        setOnClickListener(xClose, skipButton, play, completeButton);
    }

    private void setOnClickListener(View... views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Dispatches by comparing the clicked view with each stored field.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the close button dismisses the dialog itself. Skip and complete leave dismissal
            // to the listener, when there is one.
            if (v.equals(xClose)) {
                onClosed();
                dismissAllowingStateLoss();
            } else if (v.equals(skipButton)) {
                onSkipped();
            } else if (v.equals(completeButton)) {
                // Complete is disabled first so repeated taps cannot report onSkipped again. Skip
                // and complete both end in onSkipped, so the listener cannot tell them apart.
                v.setEnabled(false);
                onSkipped();
            } else if (v.equals(play)) {
                // Opens the video screen only when the template still has a video URL, passing it
                // as the video_url extra.
                final PopupTemplate template = popup.template.get();
                if (template != null && template.video_url != null && template.video_url.getValue() != null) {
                    final Intent intent = new Intent(getActivity(), SchoolVideoActivity.class);
                    intent.putExtra("video_url", template.video_url.getValue());
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Only notifies; callers dismiss the dialog themselves where needed.
     */
    private void onClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * With a listener, closing is left to it. Without one, the dialog dismisses itself so skip and
     * complete still do something.
     */
    private void onSkipped() {
        if (listener != null) {
            listener.onSkipped();
        } else {
            dismissAllowingStateLoss();
        }
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button action;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            action = (Button) itemView.findViewById(R.id.action);
        }
    }

    private class ActionsAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.actions_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(ButtonViewHolder holder, int position) {
            final Action action = actions.get(position);
            holder.action.setText(action.display_name.getValue());
            // The tapped button is disabled after reporting, even when there is no listener, so
            // each action can be chosen once.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onActionClicked(Util.getEnumValue(ActionType.class, action.type.getValue()));
                    }
                    v.setEnabled(false);
                }
            });
            // btn_primary goes with background_type 2 and btn_darken with every other value.
            // Without a template the layout's button background stays.
            if (popup.template != null && popup.template.get() != null) {
                PopupTemplate template = popup.template.get();
                if (template.background_type.getValue() != null && template.background_type.getValue() == 2) {
                    holder.action.setBackgroundResource(R.drawable.btn_primary);
                } else {
                    holder.action.setBackgroundResource(R.drawable.btn_darken);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list, when no action box was found, shows no rows.
            return actions == null ? 0 : actions.size();
        }
    }

    /**
     * onClosed covers the close button, the back key and cancel; onSkipped covers skip and
     * complete; onActionClicked carries the tapped action's type.
     */
    public interface PopupDialogListener {
        void onClosed();

        void onSkipped();

        void onActionClicked(ActionType type);
    }
}
