/*
 * Changes the signed-in user's password with two server calls that reuse the base class's
 * authorise flow. The first call logs in with the stored email and the old password; when it
 * succeeds, goToNextPage sets isAfterLogin and calls authorise again, so getUrl, getParams and
 * onAuthorised switch to the reset request carrying the new password. Only after the second
 * success does the base goToNextPage open the loader screen. Both fields need at least five
 * characters, and each has an eye checkbox that changes how its text is shown.
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;

public class ChangePasswordFragment extends AbsLoginFragment {

    /**
     * (?s) lets the dot match line breaks and matches() needs the whole string to fit, so this
     * only requires five or more characters of any kind: "abcd" fails, "abcde" passes. The 5
     * passed to the error message must match this length.
     */
    private static final String PASSWORD_VALIDATE = "^(?s).{5,}";

    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;

    private CheckBox mOldPasswordEye;
    private CheckBox mNewPasswordEye;

    /**
     * Trimmed copies of the fields, refreshed by fillInValues and used for validation and eye
     * visibility.
     */
    private String mOldPassword;
    private String mNewPassword;

    /**
     * False for the login step, true for the reset step. It is only ever set to true, so after the
     * reset step has started, a later submit goes straight to the reset request.
     */
    private boolean isAfterLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super must run first: it creates the progress dialog and validation handler that the
        // watchers and authorise rely on.
        super.onViewCreated(view, savedInstanceState);
        mOldPasswordEditText = (EditText) view.findViewById(R.id.password);
        mNewPasswordEditText = (EditText) view.findViewById(R.id.new_password);
        mOldPasswordEye = (CheckBox) view.findViewById(R.id.password_eye);
        mNewPasswordEye = (CheckBox) view.findViewById(R.id.new_password_eye);
        setTextWatchers(mOldPasswordEditText, mNewPasswordEditText);
        setOnCheckListener(mOldPasswordEye, mNewPasswordEye);
        mSubmitButton = (Button)view.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorise();
            }
        });
        getActivity().getActionBar().setTitle(R.string.change_password);
    }

    private void setOnCheckListener(CheckBox... checkBoxes){
        for (CheckBox checkBox : checkBoxes){
            checkBox.setOnCheckedChangeListener(onCheckedChanged);
        }
    }
    
    /**
     * Picks the field by the checkbox id and changes its input type; ids other than the two eyes
     * are ignored.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final EditText editText;
            if (buttonView.getId() == R.id.password_eye) {
                editText = mOldPasswordEditText;
            }else if (buttonView.getId() == R.id.new_password_eye) {
                editText = mNewPasswordEditText;
            }else {
                editText = null;
            }
            if (editText != null) {
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // The cursor is put back at the end of the text on a later pass of the UI thread,
                // after the input type change has been applied.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        editText.setSelection(editText.getText().toString().length());
                    }
                });
            }
        }
    };

    @Override
    protected void afterTextChanged() {
        // super has already refreshed the trimmed values, so each eye shows only for a field with
        // non-blank text; "   " hides it.
        super.afterTextChanged();
        if (!TextUtils.isEmpty(mOldPassword)) {
            mOldPasswordEye.setVisibility(View.VISIBLE);
        }else {
            mOldPasswordEye.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mNewPassword)) {
            mNewPasswordEye.setVisibility(View.VISIBLE);
        }else {
            mNewPasswordEye.setVisibility(View.GONE);
        }
    }

    @Override
    protected void fillInValues() {
        super.fillInValues();
        // Trimmed here for checks, while getParams sends the raw field text, so "  abc  " fails
        // validation although it has seven characters.
        mOldPassword = mOldPasswordEditText.getText().toString().trim();
        mNewPassword = mNewPasswordEditText.getText().toString().trim();
    }

    @Override
    protected void validateForm(View view) {
        // Only the field passed in is checked. An empty or short value gets the error colour, the
        // minimum-length message and a wider right padding on its eye, 35 instead of 10.
        super.validateForm(view);
        if (view.equals(mOldPasswordEditText)) {
            if (TextUtils.isEmpty(mOldPassword) || !mOldPassword.matches(PASSWORD_VALIDATE)) {
                // password error
                mOldPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                mOldPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                mOldPasswordEye.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(35), 0);
            } else {
                mOldPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                hideValidator(view);
            }
        }
        if (view.equals(mNewPasswordEditText)) {
            if (TextUtils.isEmpty(mNewPassword) || !mNewPassword.matches(PASSWORD_VALIDATE)) {
                // password error
                mNewPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                mNewPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                mNewPasswordEye.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(35), 0);
            } else {
                mNewPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                hideValidator(view);
            }
        }
    }

    @Override
    protected boolean checkFormValidation() {
        // Relies on fillInValues having run, which afterTextChanged ensures; submit is enabled
        // only when both passwords have at least five characters.
        if (!mOldPassword.matches(PASSWORD_VALIDATE)) {
            return false;
        }
        if (!mNewPassword.matches(PASSWORD_VALIDATE)) {
            return false;
        }
        return true;
    }

    @Override
    protected void hideValidator(View view) {
        super.validateForm(view);
        if (view.equals(mOldPasswordEditText)) {
            mOldPasswordEye.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(10), 0);
        }
        if (view.equals(mNewPasswordEditText)) {
            mNewPasswordEye.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(10), 0);
        }
    }

    @Override
    protected void goToNextPage(boolean isSignup) {
        // The base flow calls this after each successful request. The first call, after the login
        // step, sets the flag and starts the reset request instead of leaving; the second call
        // moves on to the loader screen.
        if (isAfterLogin) {
            super.goToNextPage(isSignup);
        }else {
            isAfterLogin = true;
            authorise();
        }
    }

    @Override
    protected void sendLoginAnalytics(User whichUser, String type){

    }
    
    @Override
    protected JSONObject getParams() {
        // The login step sends the email and old password, the reset step only the new password,
        // both as raw untrimmed text. A failure while building the JSON is logged and the partly
        // filled object is still sent.
        String email = User.singleton.get().email.getValue();
        JSONObject userObject = new JSONObject();
        try {
            if (isAfterLogin) {
                userObject.put("password", mNewPasswordEditText.getText().toString());
            }else {
                userObject.put("email", email);
                userObject.put("password", mOldPasswordEditText.getText().toString());
            }
        }catch (Exception e) {
            Log.e("LTG", "can't create the user object: "+e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        // Switches on the same flag as getParams, so the URL and the body always belong to the
        // same step.
        return isAfterLogin ? LtgApp.getInstance().getServerUrl() + "utilities/reset-password/" : LtgApp.getInstance().getServerUrl() + "utilities/login/";
    }

    @Override
    protected String getType() {
        return "Email";
    }

    @Override
    protected User onAuthorised(String json) {
        // After login the reply's "api_key" is stored under "user_api_key" and its "user" value
        // becomes the saved user's resource_uri. A missing key or non-JSON reply shows the default
        // error through onAuthFailed("") and returns null, which stops authorise from moving on;
        // the reset step reads nothing from the reply.
        User user = null;
        if (!isAfterLogin) {
            try {
                JSONObject res = new JSONObject(json);
                LocalStorage.getInstance().set("user_api_key", res.getString("api_key"));
                user = User.singleton.get();
                user.resource_uri.set(res.getString("user"));
                User.singleton.save();
            }catch (Exception e) {
                Log.e("LTG", "can't read data from server after login or change password: "+e.getMessage());
                onAuthFailed("");
                user = null;
            }
        } else {
            user = User.singleton.get();
        }
        return user;
    }

    @Override
    protected void onAuthFailed(String message) {
        try {
            // Non-JSON input, including "", lands in the catch and
            // shows the default error. The old-password message appears only for that status
            // during the login step.
            JSONObject errorMessage = new JSONObject(message);
            if (!isAfterLogin && errorMessage.getString("status").equals("signInIncorrectEmailOrPassword")) {
                onLoginFailed(getString(R.string.valid_old_password), isSignup);
            }else {
                onLoginFailed(getString(R.string.default_error), isSignup);
            }
        }catch (Exception e) {
            Log.e("LTG", "can't get the email error message: "+e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup);
        }
    }
}
