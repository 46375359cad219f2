/*
 * Runs the account form screens: it gathers text input, validates it after a short pause or on
 * focus loss, sends it to the server and opens the loader screen once the server accepts it.
 * Subclasses supply the URL, request body, type label and reply handling through the abstract
 * methods, and take part in validation by overriding fillInValues, validateForm,
 * checkFormValidation and hideValidator. Subclasses start the request with authorise, which checks
 * the network and server status, posts the request, then follows either the new-user path (school
 * link, table flushes, analytics, points, notifications) or the login path before navigating. The
 * progress dialog and validation handler are created in onViewCreated and used by every later
 * call, so subclasses must call super there first.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.LtgUtilities;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class AbsLoginFragment extends Fragment {

    /**
     * Created in onViewCreated through setProgressDialog; authorise uses it without a null check,
     * so authorise must not run before the view exists.
     */
    protected ProgressDialog   mProgressDialog;

    /**
     * Subclasses must assign this before any watched text changes, because afterTextChanged
     * enables or disables it without a null check.
     */
    protected Button mSubmitButton;
    protected View     mBackButton;


    /**
     * Set through setIsSignup and passed on only to choose the failure dialog title; whether the
     * server made a new account is read from its reply by isSignup(String).
     */
    protected boolean isSignup;
    private ValidationHandler      mValidationHandler;

    public static final String EVENT_SIGNIN_PROCESS_CATEGORY = "Authorization process";

    public enum LoginProviders {
        EMAIL,
        FACEBOOK,
        GOOGLE_PLUS,
        WEIBOO,
        WE_CHAT
    }

    public static final String EXTRA_IS_LOGIN_SCREEN = "extra_is_login_tab";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back view is optional in a layout; when present it pops this fragment off the back
        // stack, or closes the activity when there is nothing to pop.
        mBackButton = view.findViewById(R.id.back_button);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }
        // Both are built here because the progress dialog needs the attached activity; the handler
        // is bound to the thread running this callback.
        setProgressDialog();
        mValidationHandler = new ValidationHandler(this);
    }

    /**
     * Tells the loader screen whether the user just signed up or logged in, then finishes this
     * activity so back does not return to the form. Nothing happens once the fragment is detached,
     * for example when a network reply arrives after the user left.
     */
    protected void goToNextPage(boolean isSignup) {
        if (isAdded()) {
            Intent intent = new Intent(getActivity(), LoaderActivity.class);
            if (isSignup) {
                intent.putExtra("isUserSignUp", true);
            } else {
                intent.putExtra("isUserLoggedIn", true);
            }
            startActivity(intent);
            getActivity().finish();
        }
    }

    public void setButtonText(String providerName) {

    }

    public void setIsSignup(boolean signup) {
        isSignup = signup;
    }

    /**
     * Identifies the user first so the profile attributes below attach to them; for type "Email"
     * the event and profile get "Email signup". The signup date is stamped and both daily
     * notification settings are recorded as on.
     */
    protected void sendSignupAnalytics(User whichUser, String type) {
        Answers.getInstance().logSignUp((SignUpEvent)(new SignUpEvent()).putMethod(type));
        AnalyticsEvent.identify(whichUser);
        AnalyticsEvent a = new AnalyticsEvent("Signup Success");
        a.set("Signup Type", type+" signup", false);
        a.setProfileAttribute("Signup Type",type+" signup");
        a.send();
        new AnalyticsEvent("Signup Date").setProfileAttribute(new Date());
        new AnalyticsEvent("Notifications").setProfileAttribute("Daily Notification","On");
        new AnalyticsEvent("Notifications").setProfileAttribute("Daily Notification QOD","On");
    }

    /**
     * A null user sends nothing, so a reply that onAuthorised could not read leaves analytics
     * untouched.
     */
    protected void sendLoginAnalytics(User whichUser, String type) {
        if (whichUser!=null) {
            AnalyticsEvent.identify(whichUser);
            Answers.getInstance().logLogin((LoginEvent)(new LoginEvent()).putMethod(type));
            AnalyticsEvent a = new AnalyticsEvent("Login Success");
            a.set("Login Type", type+" login", false);
            a.setProfileAttribute("Login Type",type+" login");
            a.send();
        }
    }

    public void onLoginFailed(String messageFromJson, boolean isSignup) {
        // Null or empty server text falls back to the default error string.
        messageFromJson = !TextUtils.isEmpty(messageFromJson) ? messageFromJson : getErrorMessage();
        showFailedDialog(messageFromJson, isSignup);
    }

    protected String getFailedDialogTitle(boolean isSignup){
        return !isSignup ? getResources().getString(R.string.login_failed_title)
                : getResources().getString(R.string.signup_failed_title);
    }

    protected void showFailedDialog(String message, boolean forSignup) {
        String title = getFailedDialogTitle(forSignup);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message != null ? message : getErrorMessage());
        builder.setTitle(title);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The spinner is closed after the error dialog is shown, so a failed request that reaches
        // this method never leaves it up.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the boolean "is_new" from the reply. Anything that is not JSON or lacks that key is
     * logged and counts as false: {"is_new":true} gives true, while "" or {} gives false, so such
     * replies take the login path in authorise.
     */
    protected boolean isSignup(String message) {
        boolean isNew = false;
        try {
            isNew = (new JSONObject(message)).getBoolean("is_new");
        } catch (Exception e) {
            Log.e("LTG", "can't check if it's "+getClass().getName()+" new user: "+e.getMessage());
        }
        return isNew;
    }

    public void setProgressDialog() {
        // Needs the fragment attached, since it uses getActivity and getString; the same text
        // serves as title and message.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.loading));
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    /**
     * With no network this shows the network message through onLoginFailed and makes no request.
     * Otherwise the server status check runs first, and the request is posted only once
     * the server reports it is reachable.
     */
    public void authorise() {
        if (!LtgUtilities.isNetworkAvailable(getActivity())) {
            onLoginFailed(getString(R.string.social_network_failed_text), isSignup);
        }else {
            if(!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            // The request is posted only from onServerConnected; on maintenance the listener's
            // default handling runs and then the spinner is closed.
            LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener(){
                @Override
                public void onServerConnected() {
                    AsyncHttpHelper.getInstance().authorise(getUrl(), getParams(),
                            new AsyncHttpHelper.HttpPostCallback() {
                                @Override
                                public void onSuccess(String json) {
                                    // onAuthorised runs before the new-user check, so the
                                    // subclass's side effects happen on both paths; a null user
                                    // stops either path from navigating.
                                    User user = onAuthorised(json);
                                    if (isSignup(json)) {
                                        if (user != null) {
                                            // On the new-user path the school link and table
                                            // flushes come before analytics and points, and
                                            // navigation waits until createAllNotifications calls
                                            // back, so the loader screen starts only after that
                                            // step.
                                            attachUserToUniversity();
                                            User.singleton.getTable().flush();
                                            UserCategoryInfo.table.flush();
                                            sendSignupAnalytics(user,getType());
                                            PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.NEW_USER_EVENT
                                                                                    , user.uuid.getValue());
                                            UserNotification.table.createAllNotifications(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProgressDialog.dismiss();
                                                    goToNextPage(true);
                                                }
                                            });
                                        }else{
                                            // A new-user reply without a usable user only closes
                                            // the spinner and stays on the form.
                                            mProgressDialog.dismiss();
                                        }

                                    } else {
                                        // Login path: the spinner closes first, and navigation
                                        // happens only when onAuthorised returned a user.
                                        mProgressDialog.dismiss();
                                        if (user != null) {
                                            sendLoginAnalytics(user, getType());
                                            goToNextPage(false);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(String message) {
                                    // The subclass decides which message to show; the spinner is
                                    // closed by showFailedDialog once onLoginFailed is reached.
                                    onAuthFailed(message);
                                }
                            });
                }

                @Override
                public void onServerMaintenance(){
                    super.onServerMaintenance();
                    mProgressDialog.dismiss();
                }
            });
        }
    }


    /**
     * Links the new user to the school named by the referral id. Underscores become spaces before
     * the name lookup, so "North_State" is searched as "North State"; only the first match is
     * used, and an empty id or no match does nothing.
     */
    protected void attachUserToUniversity () {
        String schoolName = LtgApp.getInstance().getSchoolRefferalId();
        if (!TextUtils.isEmpty(schoolName)) {
            // search for the university in the database
            List<School> results = School.table.getBy(School.table.getFields().name, schoolName.replaceAll("_", " "));
            if (results.size()>0) {
                School school = results.get(0);
                // The school link is stored and flushed at once, and initPopups is called only
                // after that.
                UserSchool uschool = new UserSchool(1, school);
                uschool.client_creation_date.set(LtgUtilities.getUtcDate());
                uschool.device_uuid.set(LtgApp.ANDROID_UID);
                uschool.is_removable.set(false);
                // add to user device
                UserSchool.table.add(uschool);
                UserSchool.table.flush();
                UserInfo.getInstance().initPopups();

                // send email notification
                User user = User.singleton.get();
                // The sender address is built from the user's names and lowercased with the
                // English locale, so the result does not depend on the device locale.
                String senderEmail = user.first_name+"."+user.last_name+"@exam-prep.example";
                senderEmail = senderEmail.toLowerCase(Locale.ENGLISH);
                String receiverEmail = "info@exam-prep.example";
                String emailSubject = getResources().getString(R.string.university_install_email,school.name.getValue());
                String emailBody = "<h4><b>Name:</b> "+user.first_name.getValue()+" "+user.last_name.getValue();
                emailBody+="<br><b>Email:</b> "+User.singleton.get().email.getValue();
                // The stored platform value is used as an index into the PLATFORM enum, so it must
                // be a valid ordinal or this line throws.
                emailBody+="<br><b>Platform:</b> "+User.PLATFORM.values()[User.singleton.get().platform_last_logged_in.getValue()].name();
                emailBody+="<br><b>Test:</b> "+getResources().getString(R.string.test_name);
                emailBody+="<br><b>University:</b> "+schoolName;
                // The time is written as month/day/year hour:minute in the fixed "EST" zone with
                // US formatting, whatever the device zone is.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
                TimeZone estZone = TimeZone.getTimeZone("EST");
                sdf.setTimeZone(estZone);
                String date = sdf.format(new Date());
                emailBody+="<br><b>Date:</b> "+date+" EST";
                Email email = new Email();
                email.from_email.set(senderEmail);
                email.to_email.set(receiverEmail);
                email.subject.set(emailSubject);
                email.html.set(emailBody);
                // The message is only added as a row to the Email table and flushed here; nothing
                // in this method sends it directly.
                Email.table.add(email);
                Email.table.flush();
                new AnalyticsEvent("University link").set("University Name",schoolName).send();
            }
        }
    }

    protected String getErrorMessage() {
        return getString(R.string.default_error);
    }

    protected abstract String getUrl();

    protected abstract String getType();

    protected abstract JSONObject getParams();

    protected abstract User onAuthorised(String message);

    protected abstract void onAuthFailed(String message);

    /**
     * Each field gets its own watcher for delayed validation while typing and the shared focus
     * listener for immediate validation when leaving the field.
     */
    protected void setTextWatchers(EditText... editTexts) {
        for (EditText et : editTexts) {
            et.addTextChangedListener(new CustomTextWatcher(et));
            et.setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    /**
     * Validates a field as soon as it loses focus, without waiting for the typing delay.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!isAdded()) return;
            if (!hasFocus && v != null) {
                validateForm(v);
            }
        }
    };

    /**
     * Remembers its own EditText so the delayed message can carry the field that should be
     * validated.
     */
    class CustomTextWatcher implements TextWatcher {

        private EditText editText;

        public CustomTextWatcher(EditText editText) {
            this.editText = editText;
        }

        public void afterTextChanged(Editable s) {
            AbsLoginFragment.this.afterTextChanged();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Only the focused field schedules validation, so text set from code on another field
            // raises no error. The error is cleared on every change and comes back, if the value
            // is still invalid, after the delay.
            if (mValidationHandler != null && editText.isFocused()) {
                Message msg = new Message();
                msg.what = ValidationHandler.MESSAGE_WAIT;
                msg.obj = editText;
                mValidationHandler.sendMessage(msg);
            }
            hideValidator(editText);
        }

    }

    /**
     * fillInValues runs first so checkFormValidation sees the current text.
     */
    protected void afterTextChanged() {
        if (!isAdded()) return;
        fillInValues();
        mSubmitButton.setEnabled(checkFormValidation());
    }

    /**
     * The base hooks here and below only return early when detached; subclasses add the real work
     * after calling super.
     */
    protected void fillInValues() {
        if (!isAdded()) return;
    }

    protected void validateForm(View view) {
        if (!isAdded()) return;
    }

    /**
     * The default keeps submit enabled whatever the input.
     */
    protected boolean checkFormValidation() {
        return true;
    }

    /**
     * Clears the field's error text so it does not stay visible while the user is still typing.
     */
    protected void hideValidator(View view) {
        if (!isAdded()) return;
        if (view instanceof EditText) {
            ((EditText)view).setError(null);
        }
    }

    protected void hideAllValidators() {
        if (!isAdded()) return;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending delayed validation is dropped on resume and on pause, so no error pops up for
        // input typed before the pause.
        if (mValidationHandler != null) {
            mValidationHandler.removeMessages(ValidationHandler.MESSAGE_PRINT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner is closed when leaving so it is not left showing while the fragment is off
        // screen.
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        if (mValidationHandler != null) {
            mValidationHandler.removeMessages(ValidationHandler.MESSAGE_PRINT);
        }
    }

    /**
     * Delays validation: each MESSAGE_WAIT cancels the pending MESSAGE_PRINT and schedules a new
     * one 1200 ms later, so typing "a", "b", "c" 300 ms apart validates once, about 1200 ms after
     * "c". MESSAGE_PRINT runs validateForm on the field carried in obj, but only while the
     * fragment is attached and has a view.
     */
    protected static class ValidationHandler extends Handler {

        public static final int MESSAGE_WAIT  = 0;
        public static final int MESSAGE_PRINT = 1;

        private AbsLoginFragment loginFragment;

        public ValidationHandler(AbsLoginFragment loginFragment) {
            this.loginFragment = loginFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_WAIT) {
                removeMessages(MESSAGE_PRINT);
                Message updateMessage = new Message();
                updateMessage.obj = msg.obj;
                updateMessage.what = MESSAGE_PRINT;
                sendMessageDelayed(updateMessage, 1200);
            } else {
                if (loginFragment.isAdded() && loginFragment.getView() != null) {
                    View editText = (View) msg.obj;
                    loginFragment.validateForm(editText);
                }
            }
        }

    }

}
