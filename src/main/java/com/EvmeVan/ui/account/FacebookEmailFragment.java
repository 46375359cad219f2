/*
 * Collects an email address to finish a Facebook login and submits it with the Facebook access
 * token and the device id. The Facebook id and token come from the arguments set by newInstance,
 * or from saved state when it holds them. The submit button calls authorise(), whose request body
 * comes from getParams. A parsed success response fills and saves the User singleton and stores
 * the API key, while a failure response is reduced to its first email error for onLoginFailed.
 * Form checks rely on fillInValues having first copied the trimmed field into mEmailValue.
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;

public class FacebookEmailFragment extends FacebookButtonFragment {

    public static final String EXTRA_FACEBOOK_ID = "extra_facebook_id";
    public static final String EXTRA_FACEBOOK_ACCESS_TOKEN = "extra_facebook_access_token";

    private String mUserID;
    private String mAccessToken;
    private String mEmailValue;

    private EditText mEmailEditText;

    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Both values are stored in the fragment arguments, which the framework keeps across
     * recreation; onViewCreated reads them back under the same keys.
     */
    public static FacebookEmailFragment newInstance(String userID, String accessToekn) {
        FacebookEmailFragment fragment = new FacebookEmailFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FACEBOOK_ACCESS_TOKEN, accessToekn);
        bundle.putString(EXTRA_FACEBOOK_ID, userID);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_facebook_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved state is used only when it contains the id key, and the token is read from that
        // same source, so the id and token always come from one place.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_FACEBOOK_ID)) {
            mUserID = savedInstanceState.getString(EXTRA_FACEBOOK_ID);
            mAccessToken = savedInstanceState.getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        } else {
            mUserID = getArguments().getString(EXTRA_FACEBOOK_ID);
            mAccessToken = getArguments().getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        }

        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);

        mBackButton = view.findViewById(R.id.back_button);

        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        setTextWatchers(mEmailEditText);

        setProgressDialog();

        // Must run after mSubmitButton is looked up above, or setting the listener fails with a
        // null reference.
        initProviderButton();
    }

    @Override
    public void initProviderButton() {
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorise();
            }
        });
    }

    @Override
    protected void fillInValues() {
        super.fillInValues();
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected boolean checkFormValidation() {
        // Depends on mEmailValue, which only fillInValues sets; calling this before fillInValues
        // throws a NullPointerException.
        return mEmailValue.matches(EMAIL_VALIDATOR);
    }

    @Override
    protected void validateForm(View v) {
        super.validateForm(v);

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
            userObject.put("backend", "facebook");
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("access_token", mAccessToken);
            // The email is read from the field again, with the same trim, rather than from
            // mEmailValue. If any put throws, the partly filled object is still returned.
            userObject.put("email", mEmailEditText.getText().toString().trim());
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }

        return userObject;
    }

    @Override
    protected User onAuthorised(String message) {
        User user = null;

        try {
            JSONObject jsonObject = new JSONObject(message);

            user = User.singleton.get();
            // The response must carry user, uuid and api_key strings; a missing one throws,
            // reports a failed login with no message and returns null. The user is saved before
            // api_key is read, so that last lookup can fail after the save.
            user.resource_uri.set(jsonObject.getString("user"));
            user.email.set(mEmailEditText.getText().toString().trim());
            user.creation_date.set(LtgUtilities.getUtcDate());
            user.client_creation_date.set(user.creation_date.getValue());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            // The platform is stored as the enum ordinal, so reordering User.PLATFORM changes the
            // stored number.
            user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            user.uuid.set(jsonObject.getString("uuid"));

            User.singleton.save();
            LocalStorage.getInstance().set("user_api_key", jsonObject.getString("api_key"));
        } catch (Exception e) {
            Log.e("LTG", "failed to login with facebook: " + e.getMessage());
            onLoginFailed(null, isSignup(message));
            user = null;
        }

        return user;
    }

    @Override
    protected void onAuthFailed(String message) {
        try {
            // Expects a body like {"email": ["..."]} and shows its first entry; any other shape,
            // or a body that is not JSON, falls back to the default error string.
            String error = new JSONObject(message).getJSONArray("email").getString(0);
            onLoginFailed(error, isSignup(message));
        } catch (Exception e) {
            Log.e("LTG", "can't get the email error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup(message));
        }
    }
}
