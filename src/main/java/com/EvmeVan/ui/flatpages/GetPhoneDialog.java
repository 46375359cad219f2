/*
 * A full-screen, transparent dialog fragment that collects a phone number and an address and hands
 * both field pairs to a PhoneNumberManager for loading and saving. The factory methods store an
 * optional school and a deep-link flag in the arguments. onCreateView binds the views, and
 * onViewCreated then reads the arguments and builds the manager with this fragment as its keyboard
 * and progress callback. It picks styling and texts from Mixpanel tweaks or from the fixed
 * deep-link branch, then starts the manager's load. One shared click listener handles close,
 * submit and "don't show", and onDismiss sends "not submitted" analytics before forwarding to the
 * caller's listener.
 */
package com.EvmeVan.ui.flatpages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.appsflyer.AppsFlyerLib;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

/**
 * Implements PhoneDialogOperations so the manager built in onViewCreated can call back into this
 * fragment to hide or show the keyboard and toggle the progress view.
 */
public class GetPhoneDialog extends DialogFragment implements PhoneNumberManager.PhoneDialogOperations {
    public static final String SCHOOL_ARGUMENT = "school";
    public static final String IS_DEEP_LINK = "is_deep_link";

    /**
     * Tweaks are static, so they are created once when the class loads, using app string resources
     * as their defaults; their current values are read with get() each time a view is created.
     */
    private static final Tweak<String> titleTweak = MixpanelAPI.stringTweak("gpn_text1", LtgApp.getInstance().getString(R.string.gpn_text1));
    private static final Tweak<String> title2Tweak = MixpanelAPI.stringTweak("gpn_text2", LtgApp.getInstance().getString(R.string.gpn_text2));
    private static final Tweak<String> buttonTweak = MixpanelAPI.stringTweak("gpn_button", LtgApp.getInstance().getString(R.string.update));
    private static final Tweak<String> stopShowTweak = MixpanelAPI.stringTweak("gpn_stop_showing", LtgApp.getInstance().getString(R.string.dont_show_phone_number_again));
    /**
     * The default of 3 matches neither 1 nor 2 in updateLayoutByTweak, so without a Mixpanel
     * override the dark styling branch is used.
     */
    private static final Tweak<Integer> designTweak = MixpanelAPI.intTweak("gpn_dsn_numeric", 3);

    protected ImageView getPhoneBackground;
    protected ImageView getPhoneCongrats;
    protected TextView getPhoneTitle;
    protected TextView getPhoneSubtitle;
    protected TextView getPhoneSubtitle2;
    protected View rootView;
    protected EditText getPhoneCountryCode;
    protected EditText getPhonePhone;
    protected EditText getPhoneAddress;
    protected EditText getPhoneZip;
    protected TextView dontShow;
    /**
     * Set directly by newInstance rather than through the arguments Bundle; onDismiss checks it
     * for null before calling it.
     */
    protected DialogInterface.OnDismissListener onDismissListener;
    protected PhoneNumberManager phoneNumberManager;
    private School school;
    private boolean isDeepLink;
    private View progressBar;
    private View xClose;
    protected Button submitButton;
    protected TextView disclaimer;

    /**
     * Convenience overloads pass a null school and/or a false deep-link flag to the full factory.
     */
    public static GetPhoneDialog newInstance(DialogInterface.OnDismissListener onDismissListener) {
       return newInstance(onDismissListener, null, false);
    }

    public static GetPhoneDialog newInstance(DialogInterface.OnDismissListener onDismissListener, boolean isDeepLink) {
        return newInstance(onDismissListener, null, isDeepLink);
    }

    public static GetPhoneDialog newInstance(DialogInterface.OnDismissListener onDismissListener, School school) {
        return newInstance(onDismissListener, school, false);
    }

    /**
     * Both arguments are always put into the Bundle, so onViewCreated can read them from
     * getArguments() when the fragment was built here; a null school is stored as null and read
     * back as null.
     */
    public static GetPhoneDialog newInstance(DialogInterface.OnDismissListener onDismissListener, School school, boolean isDeepLink) {
        GetPhoneDialog phoneDialog = new GetPhoneDialog();
        phoneDialog.onDismissListener = onDismissListener;
        Bundle bundle = new Bundle();
        bundle.putParcelable(SCHOOL_ARGUMENT, school);
        bundle.putBoolean(IS_DEEP_LINK, isDeepLink);
        phoneDialog.setArguments(bundle);
        return phoneDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run here, because onViewCreated and updateLayoutByTweak use the bound
        // fields right after this returns.
        rootView = inflater.inflate(R.layout.fragment_phone_dialog, container, false);
        initView(rootView);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before the dialog gets its content, which is why it
        // is done here. No dim and a transparent background let the inflated layout paint the
        // whole screen itself.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the full-screen
        // layout is only applied when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent on every view creation, so a recreated view counts as another popup impression.
        new AnalyticsEvent("Popup").set("Popup Type", "Phone Number", false).send();
        school = getArguments().getParcelable(SCHOOL_ARGUMENT);
        isDeepLink = getArguments().getBoolean(IS_DEEP_LINK);
        // The phone and address field pairs are looked up again from the view and given to the
        // manager, which owns reading and writing their contents.
        PhoneNumberManager.PhoneFields phoneFields = new PhoneNumberManager.PhoneFields((EditText) view.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_phone), (EditText) view.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_country_code));
        PhoneNumberManager.AddressFields addressFields = new PhoneNumberManager.AddressFields((EditText) view.findViewById(R.id.get_phone_address), (EditText) view.findViewById(R.id.get_phone_zip));
        phoneNumberManager = new PhoneNumberManager.Builder(getActivity())
                .withPhoneFields(phoneFields)
                .withAddressFields(addressFields)
                .withDialogOperations(this)
                .build();
        // All three views share one listener, which tells them apart by comparing the clicked view
        // with the stored fields.
        setOnClickListener(this.xClose,this.submitButton, view.findViewById(R.id.get_phone_dont_show));

        // The deep-link layout uses fixed string resources instead of tweaks, hides the
        // congratulations image and the first subtitle, and applies white text with faded hints.
        // The subtitle may still receive the school title below but stays hidden.
        if (isDeepLink) {
            getPhoneCongrats.setVisibility(View.GONE);
            getPhoneBackground.setImageResource(R.drawable.rec_tool_photo3);

            getPhoneTitle.setText(R.string.get_phone_title);
            ((TextView) view.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_subtitle_2)).setText(R.string.sm_q26_title);
            getPhoneTitle.setVisibility(View.VISIBLE);
            getPhoneSubtitle.setVisibility(View.GONE);

            int whiteOpacity = getResources().getColor(R.color.white_opacity_33);
            int white = getResources().getColor(android.R.color.white);
            getPhoneSubtitle.setTextColor(white);
            getPhoneSubtitle2.setTextColor(white);
            getPhoneAddress.setTextColor(white);
            getPhoneAddress.setHintTextColor(whiteOpacity);
            getPhoneZip.setTextColor(white);
            getPhoneZip.setHintTextColor(whiteOpacity);
            getPhoneCountryCode.setTextColor(white);
            getPhoneCountryCode.setHintTextColor(whiteOpacity);
            getPhonePhone.setTextColor(white);
            getPhonePhone.setHintTextColor(whiteOpacity);
            dontShow.setTextColor(getResources().getColor(R.color.white_opacity_60));
        } else {
            updateLayoutByTweak(view);

            String gpnText2 = title2Tweak.get();
            ((TextView) view.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_subtitle_2)).setText(gpnText2);
        }

        // For example, a display name of "State University (Main)" splits on "(" into "State
        // University " (trailing space kept), and the title gets "<b>State University </b>" in
        // place of $SCHOOL$. The length check covers names made only of "(" characters, for which
        // split returns an empty array and the full name is kept.
        if (school != null) {
            String gpnText1 = titleTweak.get();
            String schoolName = school.list_display_name.getValue();
            final String[] parts = schoolName.split("\\(");
            if (parts.length > 0) {
                schoolName = parts[0];
            }
            // This will insert school name in title
            gpnText1 = gpnText1.replace("$SCHOOL$", "<b>" + schoolName + "</b>");
            // Html.fromHtml is needed so the inserted bold tags render instead of showing as text.
            getPhoneSubtitle.setText(Html.fromHtml(gpnText1));
        }

        // Submit button text
        String gpnButton = buttonTweak.get();
        submitButton.setText(gpnButton);

        // The first two times the popup is shown the "don't show" option stays hidden, after that it is shown
        int popupShown = LocalStorage.getInstance().getInteger("gpn_popup_cycle_show", 0);
        if (isDeepLink) {
            dontShow.setVisibility(View.GONE);
        } else if (!(popupShown >= 2)) {
            LocalStorage.getInstance().set("gpn_popup_cycle_show", popupShown + 1);
            dontShow.setVisibility(View.GONE);
        } else {
            String gpnDontShow = stopShowTweak.get();
            dontShow.setText(gpnDontShow);
        }

        // Called last, once the manager, listeners and styling are all in place, with the progress
        // view the manager can show while loading.
        phoneNumberManager.load(progressBar);
    }

    /**
     * Values 1 and 2 both tint the four input underlines cyan and differ only in the background
     * image. Any other value gets the dark style, which assumes the close view is a FrameLayout
     * whose first child is an ImageView.
     */
    protected void updateLayoutByTweak(View view) {
        int design_var = designTweak.get();
        if (design_var == 1) {
            getPhoneBackground.setImageResource(R.drawable.gpn_fireworks_bg);
            getPhoneAddress.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhoneZip.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhoneCountryCode.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhonePhone.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
        } else if (design_var == 2) {
            getPhoneBackground.setImageResource(R.drawable.gpn_road_bg);
            getPhoneAddress.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhoneZip.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhoneCountryCode.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
            getPhonePhone.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_IN);
        } else {
            view.findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.white_opacity_60));
            getPhoneCongrats.setImageResource(R.drawable.gpn_congratulations_dark);
            getPhoneBackground.setBackgroundColor(getResources().getColor(R.color.darken));
            int whiteOpacity = getResources().getColor(R.color.white_opacity_33);
            int white = getResources().getColor(android.R.color.white);
            getPhoneSubtitle.setTextColor(white);
            getPhoneSubtitle2.setTextColor(white);
            getPhoneAddress.setTextColor(white);
            getPhoneAddress.setHintTextColor(whiteOpacity);
            getPhoneZip.setTextColor(white);
            getPhoneZip.setHintTextColor(whiteOpacity);
            getPhoneCountryCode.setTextColor(white);
            getPhoneCountryCode.setHintTextColor(whiteOpacity);
            getPhonePhone.setTextColor(white);
            getPhonePhone.setHintTextColor(whiteOpacity);
            dontShow.setTextColor(getResources().getColor(R.color.white_opacity_60));
            ((ImageView)((FrameLayout)xClose).getChildAt(0)).setColorFilter(getResources().getColor(R.color.white_opacity_60));
        }
    }

    private void setOnClickListener(View... views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }


    /**
     * The isAdded guard ignores clicks once the fragment is detached. buttonType stays null if the
     * view matches none of the three, and the "Info popup" event is still sent with that value.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAdded()) {
                String buttonType = null;
                if (v.equals(xClose)) {

                    // Without a dialog, onDismiss is called directly with null, which skips the
                    // superclass dismiss but still runs the analytics check and notifies the
                    // caller's listener.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    } else {
                        onDismiss(null);
                    }
                    buttonType = "Close";
                    if (school != null) {
                        new AnalyticsEvent("Phone Not Submitted")
                                .set("Source", "Add School", false)
                                .send();
                    }
                }

                if(v.equals(submitButton)) {
                    // The dialog is dismissed only in onSuccess, so a failed save leaves it open.
                    // buttonType is set to "Submit" as soon as save is called, whatever the
                    // outcome.
                    phoneNumberManager.save(new PhoneNumberManager.OnPhoneSubmit() {
                        @Override
                        public void onSuccess() {
                            new AnalyticsEvent("Popup Clicks").set("Popup Type", "Phone Number", false).send();
                            if (school != null) {
                                new AnalyticsEvent("Phone Submitted")
                                        .set("Source", "Add School", false)
                                        .send();
                            } else if (isDeepLink) {
                                new AnalyticsEvent("Phone Submitted")
                                        .set("Source", "Deep Link", false)
                                        .send();
                            }
                            AppsFlyerLib.sendTrackingWithEvent(LtgApp.getInstance(), "Phone Number", "Done");
                            dismiss();
                        }

                        @Override
                        public void onError() {

                        }
                    });
                    buttonType = "Submit";
                }

                if(v.equals(dontShow)) {
                    // The flag is stored before dismissing so it is saved even though the fragment
                    // then goes away.
                    LocalStorage.getInstance().set("gpn_do_not_show", true);
                    dismiss();
                    buttonType = "Don’t Show";
                    new AnalyticsEvent("Don't Show Phone Popup").send();
                }
                new AnalyticsEvent("Info popup")
                        .set("Button Type", buttonType)
                        .send();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the manager, which is created in onViewCreated, so it must
        // exist before any result comes back here.
        phoneNumberManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // An empty phone number or an empty address counts as not submitted. The source is "Add
        // School" when a school was given, otherwise "Deep Link" when that flag is set; with
        // neither, no event is sent.
        if (TextUtils.isEmpty(User.singleton.get().phone_number.getValue()) ||
                TextUtils.isEmpty(User.singleton.get().address.getValue())) {
            if (school != null) {
                new AnalyticsEvent("Phone Not Submitted")
                        .set("Source", "Add School", false)
                        .send();
            } else if (isDeepLink) {
                new AnalyticsEvent("Phone Not Submitted")
                        .set("Source", "Deep Link", false)
                        .send();
            }
        }
        // super.onDismiss is skipped for the null argument passed from the close handler, but the
        // caller's listener always receives the same argument, which may be null.
        if(dialog != null) super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private void hideKeyboard()
    {
        // The address field's window token is used to hide the soft keyboard; it is only used when
        // the view and the field exist.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null && getView().findViewById(R.id.get_phone_address) != null) {
            imm.hideSoftInputFromWindow(getView().findViewById(R.id.get_phone_address).getWindowToken(), 0);
        }
        // Half a second later, focus moves to the close button, taking it away from the input
        // fields.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                xClose.requestFocus();
            }
        }, 500);
    }

    private void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void shouldHideKeyboard() {
        hideKeyboard();
    }

    @Override
    public void shouldShowKeyboard(View view) {
        showKeyboard(view);
    }

    @Override
    public void toggleProgressBar(boolean show) {
        // Callbacks that arrive while the fragment is not added are ignored, since progressBar
        // belongs to its view.
        if (isAdded()) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds every field the other methods use; it must run before onViewCreated, which is why
     * onCreateView calls it right after inflating.
     */
    private void initView(View rootView) {
        getPhoneBackground = (ImageView) rootView.findViewById(R.id.get_phone_background);
        getPhoneCongrats = (ImageView) rootView.findViewById(R.id.get_phone_congrats);
        getPhoneTitle = (TextView) rootView.findViewById(R.id.get_phone_title);
        getPhoneSubtitle = (TextView) rootView.findViewById(R.id.get_phone_subtitle);
        getPhoneSubtitle2 = (TextView) rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_subtitle_2);
        getPhoneCountryCode = (EditText) rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_country_code);
        getPhonePhone = (EditText) rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_phone);
        getPhoneAddress = (EditText) rootView.findViewById(R.id.get_phone_address);
        getPhoneZip = (EditText) rootView.findViewById(R.id.get_phone_zip);
        dontShow = (TextView) rootView.findViewById(R.id.get_phone_dont_show);
        progressBar = rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.progress_layout);
        xClose = rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.x_close);
        submitButton = (Button) rootView.findViewById(com.EvmeVan.Prep4GRE.R.id.get_phone_submit);
    }

}
