/*
 * Collects a first name, last name, email and password for an email signup, checks each field as
 * the user edits it, and creates the account on the server's user endpoint. fillInValues copies
 * the trimmed text into the m*Value fields, and afterTextChanged, checkFormValidation and
 * validateForm read those copies, so it has to run before them for the checks to see current
 * input. The submit button calls the inherited authorise, and this class supplies getParams,
 * getUrl and getType for it. A success is handled in onAuthorised, which fills and saves the User
 * singleton and stores the API key in LocalStorage. A failure is handled in onAuthFailed, which
 * maps the server's email error to a local message.
 */
package com.EvmeVan.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class EmailSignupFragment extends AbsLoginFragment {

    /**
     * This is read from resources in a static initializer through LtgApp.getInstance(), so the
     * class must not be loaded before that call returns the application.
     */
    private static final int NAME_MIN_LENGTH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_name_min_length);
    /**
     * Accepts letters in any script, whitespace, apostrophes and hyphens, between NAME_MIN_LENGTH
     * and 30 characters. String.matches requires the whole string to match, so with a minimum of 2
     * "Anne-Marie" passes, while "J" and "R2D2" fail.
     */
    private static final String NAME_VALIDATOR = "^[\\p{L}\\s'-]{" + NAME_MIN_LENGTH + ",30}";
    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * (?s) lets the dot also match line breaks, so any 5 or more characters pass: "abcd" fails and
     * "abcde" passes.
     */
    private static final String PASSWORD_VALIDATE = "^(?s).{5,}";
    /**
     * These hold trimmed copies of the inputs and are null until fillInValues first runs. The
     * validators treat null as empty through TextUtils.isEmpty.
     */
    private String mFirstNameValue;
    private String mLastNameValue;
    private String mPasswordValue;
    private String mEmailValue;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mPasswordEditText;
    private EditText mEmailEditText;
    /**
     * This eye toggle switches how the password is shown, and afterTextChanged keeps it visible
     * only while the stored password is non-empty.
     */
    private CheckBox mPasswordIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tell the system that this fragment wants a callback to onCreateOptionMenu()
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_signup_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initial data:
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mFirstNameEditText = (EditText) view.findViewById(R.id.first_name);
        mLastNameEditText = (EditText) view.findViewById(R.id.last_name);
        // mSubmitButton is declared outside this class. It is assigned here before the click
        // listener below is attached to it.
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mPasswordIndicator = (CheckBox) view.findViewById(R.id.password_eye);

        // Validators:
        final EditText[] fieldsArray = new EditText[]{mEmailEditText, mPasswordEditText, mFirstNameEditText, mLastNameEditText};
        // The four inputs are handed to the inherited setTextWatchers in the order email,
        // password, first name, last name.
        setTextWatchers(fieldsArray);

        // login:
        final View loginButton = view.findViewById(R.id.go_to_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginFragment takes this fragment's place in center_container. Because the
                // transaction is added to the back stack, pressing Back pops it and plays
                // fragment_close.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fragment_open, R.anim.no_animation, R.anim.fragment_close, R.anim.no_animation)
                        .remove(EmailSignupFragment.this)
                        .replace(R.id.center_container, new LoginFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // password indicator
        mPasswordIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the caret. Posting the selection defers it
                // until the view has applied the new type, so the caret ends up after the last
                // character.
                mPasswordEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                    }
                });
            }
        });
        // signup:
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                authorise();
            }
        });
    }

    /**
     * The toggle is driven by mPasswordValue, the last value copied by fillInValues, not by the
     * live text. With a null or empty password it becomes GONE and takes no space.
     */
    @Override
    protected void afterTextChanged() {
        super.afterTextChanged();

        if (!TextUtils.isEmpty(mPasswordValue)) {
            mPasswordIndicator.setVisibility(View.VISIBLE);
        } else {
            mPasswordIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The isEmpty check comes first because calling matches on null would throw.
     */
    private boolean validateName(String name) {
        // the minimum length comes from the resources
        return !TextUtils.isEmpty(name) && name.matches(NAME_VALIDATOR);
    }

    private boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && email.matches(EMAIL_VALIDATOR);
    }

    private boolean validatePassword(String password) {
        return !TextUtils.isEmpty(password) && password.matches(PASSWORD_VALIDATE);
    }

    /**
     * All four values are trimmed, so a password typed as "  abcd  " is validated as 4 characters
     * and fails. getParams sends the password text untrimmed.
     */
    @Override
    protected void fillInValues() {
        super.fillInValues();
        // Store values:
        mFirstNameValue = mFirstNameEditText.getText().toString().trim();
        mLastNameValue = mLastNameEditText.getText().toString().trim();
        mPasswordValue = mPasswordEditText.getText().toString().trim();
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected boolean checkFormValidation() {
        // Evaluation stops at the first failing field, in the order first name, last name, email,
        // password.
        return validateName(mFirstNameValue)
                && validateName(mLastNameValue)
                && validateEmail(mEmailValue)
                && validatePassword(mPasswordValue);
    }

    @Override
    protected void hideValidator(View v) {
        super.hideValidator(v);
        // This puts the eye's right padding back to convertToPixels(10), undoing the
        // convertToPixels(35) that validateForm applies while the password shows an error.
        mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(10), 0);
    }

    @Override
    protected void validateForm(View v) {
        // getString and getResources throw IllegalStateException when the fragment is detached, so
        // nothing is checked until it is added.
        if (isAdded()) {
            // First name:
            if (v.equals(mFirstNameEditText)) {
                // Length is checked before the pattern so the user sees a specific message. With a
                // minimum of 2, "J" gets the minimum message, 31 letters get the maximum message,
                // and "Jo3" gets name_error_message. All lengths are measured after trimming.
                if (TextUtils.isEmpty(mFirstNameValue) || (mFirstNameValue.length() < NAME_MIN_LENGTH)) {
                    // to short
                    mFirstNameEditText.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
                } else if (mFirstNameValue.length() > 30) {
                    // to long
                    mFirstNameEditText.setError(getString(R.string.maximum_error_message, 30));
                } else if (!validateName(mFirstNameValue)) {
                    // invalid text
                    mFirstNameEditText.setError(getString(R.string.name_error_message));
                } else {
                    hideValidator(v);
                }
            }
            // Last name:
            if (v.equals(mLastNameEditText)) {
                if (TextUtils.isEmpty(mLastNameValue) || (mLastNameValue.length() < NAME_MIN_LENGTH)) {
                    // to short
                    mLastNameEditText.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
                } else if (mLastNameValue.length() > 30) {
                    // to long
                    mLastNameEditText.setError(getString(R.string.maximum_error_message, 30));
                } else if (!validateName(mLastNameValue)) {
                    // invalid text
                    mLastNameEditText.setError(getString(R.string.name_error_message));
                } else {
                    hideValidator(v);
                }
            }
            // Email:
            if (v.equals(mEmailEditText)) {
                // Email has only one message, shown for empty input and malformed input alike.
                if (!validateEmail(mEmailValue)) {
                    // invalid mail
                    mEmailEditText.setError(getString(R.string.valid_email_error));
                } else {
                    hideValidator(v);
                }
            }
            // Password:
            if (v.equals(mPasswordEditText)) {
                // On error the password text turns signup_text_error and the eye is moved further
                // left. The literal 5 in the message matches the minimum in PASSWORD_VALIDATE.
                if (!validatePassword(mPasswordValue)) {
                    // invalid password
                    mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(35), 0);
                    mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                    mPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                } else {
                    hideValidator(v);
                    mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super.onDestroyView while getView() still returns the view
        // whose window token is needed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    protected JSONObject getParams() {
        // The values come straight from the EditTexts rather than from the stored copies. If a put
        // throws, the error is logged and the partly filled object is still returned, never null.
        JSONObject userObject = new JSONObject();
        try {
            // general user fields:
            userObject.put("email", mEmailEditText.getText().toString().trim());
            userObject.put("password", mPasswordEditText.getText().toString());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("first_name", mFirstNameEditText.getText().toString().trim());
            userObject.put("last_name", mLastNameEditText.getText().toString().trim());
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }

        return userObject;
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "user/";
    }

    @Override
    protected String getType() {
        return "Email";
    }

    @Override
    protected boolean isSignup(String msg) {
        // This returns true for every response, so each failure from this fragment is reported as
        // a signup failure.
        return true;
    }

    @Override
    protected User onAuthorised(String json) {
        // The response must contain first_name, last_name, resource_uri, email, uuid and api_key.
        // Any missing key throws, which reports a failure with no message and returns null. The
        // nickname is generated only after the names are set, because it is derived from the user.
        // client_creation_date copies the locally generated UTC creation date.
        User user;
        try {
            // caching for the next time:
            JSONObject userJSON = new JSONObject(json);
            user = User.singleton.get();
            // user fields
            final String firstname = userJSON.getString("first_name");
            final String lastname = userJSON.getString("last_name");
            user.first_name.set(firstname);
            user.last_name.set(lastname);
            user.nickname.set(LtgUtilities.generateUserNickName(user));
            user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            user.resource_uri.set(userJSON.getString("resource_uri"));
            user.email.set(userJSON.getString("email"));
            user.creation_date.set(LtgUtilities.getUtcDate());
            user.client_creation_date.set(user.creation_date.getValue());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            user.uuid.set(userJSON.getString("uuid"));
            User.singleton.save();

            // The API key is stored only after User.singleton.save() has returned.
            LocalStorage.getInstance().set("user_api_key", userJSON.getString("api_key"));
        } catch (Exception e) {
            Log.e("LTG", "can't read data from server after signup: " + e.getMessage());
            onLoginFailed(null, isSignup(json));
            user = null;
        }
        return user;
    }

    @Override
    protected void onAuthFailed(String msg) {
        // The expected error body looks like {"user":{"email":["..."]}}, and only the first email
        // message is used. "already exist" also matches "already exists", and "invalid" is matched
        // case-insensitively. Any other text is shown as the server sent it. A different shape
        // throws and falls back to default_error.
        if (isAdded()) {
            try {
                final JSONObject response = new JSONObject(msg);
                String errorMessage = response.getJSONObject("user").getJSONArray("email").getString(0);
                if (errorMessage.contains("already exist")) {
                    errorMessage = getString(R.string.email_already_exist);
                } else if (errorMessage.toLowerCase().contains("invalid")) {
                    errorMessage = getString(R.string.valid_email_error);
                }

                onLoginFailed(errorMessage, isSignup(msg));
            } catch (Exception e) {
                Log.e("LTG", "can't get the email error message: " + e.getMessage());
                onLoginFailed(getString(R.string.default_error), isSignup(msg));
            }
        }
    }
}
