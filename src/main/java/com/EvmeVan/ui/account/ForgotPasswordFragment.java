package com.EvmeVan.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset email to the typed address. Opened from the login
 * screen with the email typed there; on success it tells the user and goes back to the login.
 */
public class ForgotPasswordFragment extends AbsLoginFragment {

    public static final String EXTRA_EMAIL = "extra_email";

    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private EditText mEmailEditText;
    private String mEmailValue;

    public static Fragment newInstance(String email) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EMAIL, email);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);

        setTextWatchers(mEmailEditText);

        String email = getArguments() != null ? getArguments().getString(EXTRA_EMAIL) : null;
        if (savedInstanceState == null && !TextUtils.isEmpty(email)) {
            mEmailEditText.setText(email);
        }
        fillInValues();
        mSubmitButton.setEnabled(checkFormValidation());

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorise();
            }
        });

        getActivity().getActionBar().setTitle(R.string.forgot_password_title);
    }

    @Override
    protected void fillInValues() {
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected boolean checkFormValidation() {
        return !TextUtils.isEmpty(mEmailValue) && mEmailValue.matches(EMAIL_VALIDATOR);
    }

    @Override
    protected void validateForm(View v) {
        if (checkFormValidation()) {
            hideValidator(v);
        } else {
            mEmailEditText.setError(getString(R.string.valid_email_error));
        }
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("email", mEmailValue);
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "utilities/reset-password/";
    }

    @Override
    protected String getType() {
        return "Email";
    }

    @Override
    protected boolean isSignup(String result) {
        return false;
    }

    /**
     * Nobody is logged in by this request, so it returns no user and the screen stays; the user is
     * told to check the mailbox and taken back to the login.
     */
    @Override
    protected User onAuthorised(String result) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.forgot_password_sent, mEmailValue))
                .setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                        }
                    }
                })
                .show();
        return null;
    }

    @Override
    protected void onAuthFailed(String result) {
        try {
            JSONObject errorMessage = new JSONObject(result);
            if (errorMessage.getString("status").contains("InvalidEmail")) {
                onLoginFailed(getString(R.string.valid_email_error), false);
            } else {
                onLoginFailed(getString(R.string.default_error), false);
            }
        } catch (Exception e) {
            Log.e("LTG", "can't get the reset password error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), false);
        }
    }
}
