/*
 * Runs a Google+ sign-in through a GoogleApiClient and exchanges the result for a backend login.
 * The client is built on attach, connected on resume and disconnected on pause. A button click
 * sets mSignInClicked and either connects or, when already connected, starts the login.
 * onConnected caches the current Person and, if the click flag is set, fetches an OAuth token in
 * the background before calling authorise(). Failures that have a resolution launch it under
 * RC_SIGN_IN, and onActivityResult clears the flags and reconnects so onConnected can resume. On
 * success, onAuthorised fills the User singleton from the response and the cached Person.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Locale;

import org.json.JSONObject;

public class GoogleButtonFragment extends AbsLoginFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code shared by the resolution launch in onConnectionFailed and the recoverable-auth
     * activity in getAccessToken, and matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;

    private GoogleApiClient mGoogleApiClient;

    /**
     * True while a resolution activity is showing, which stops onConnectionFailed from launching a
     * second one; cleared when that activity returns or fails to start.
     */
    private boolean mIntentInProgress;
    /**
     * Set only by a user click or a recoverable auth error, and it decides whether onConnected
     * goes on to log in and whether onConnectionFailed reacts; cleared when the login starts or
     * the resolution is cancelled.
     */
    private boolean mSignInClicked = false;

    private String mAccessToken;
    /**
     * Set in onConnected; onAuthorised and downloadPicture dereference it, so the login path
     * assumes a connection has delivered a person.
     */
    private Person mPerson;

    private Button mLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_plus_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoginButton = (Button) view.findViewById(R.id.google_login_button_fragment);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With no network the failure is reported at once and the client is not touched.
                if (!LtgUtilities.isNetworkAvailable(getActivity())) {
                    onLoginFailed(getString(R.string.social_network_failed_text), isSignup);
                } else {
                    new AnalyticsEvent(isSignup ? "Signup Buttons"
                            : "Login Buttons").set("Button Type", "Google", false).send();

                    mSignInClicked = true;
                    // An idle client connects first and onConnected continues the login, as it
                    // does for a connecting client. A connected client starts the login now.
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    } else if (mGoogleApiClient.isConnected()) {
                        logInWithGooglePlus();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Requests the Plus API with the Plus login scope; the listeners are this fragment, so the
        // callbacks below drive the whole flow.
        mGoogleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume connects; with mSignInClicked false, onConnected only caches the person and
        // does not log in.
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {

            // A cancelled resolution clears the click flag so the reconnect below does not start a
            // login, while a successful one shows the progress dialog for the rest of the login.
            if (resultCode != Activity.RESULT_OK) {
                mSignInClicked = false;
            } else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

            mIntentInProgress = false;

            // Reconnecting leads to onConnected, which continues the login when mSignInClicked is
            // still set.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.reconnect();
            }
        }
    }

    @Override
    public void setButtonText(String buttonText){
        mLoginButton.setText(buttonText);
    }

    /**
     * Uses getString, so the fragment must be attached, and mLoginButton must already be set by
     * onViewCreated.
     */
    @Override
    public void setIsSignup(boolean isSignup){
        super.setIsSignup(isSignup);

        if (isSignup) {
            setButtonText(getString(R.string.google_signup_button));
        } else {
            setButtonText(getString(R.string.google_login_button));
        }
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();

        try {
            // The backend name comes from getType, for example "google-plus".
            userObject.put("backend", getType());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("access_token", mAccessToken);

            // Uses the connected client's account name as the email, so the client must still be
            // connected when the body is built.
            String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
            userObject.put("email", email);
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
            // A failure here reports a login error but still returns the partly filled object.
            onLoginFailed("Failed to create user object for Google plus", isSignup);
        }

        return userObject;
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "socialauthentication/";
    }

    @Override
    protected User onAuthorised(String message) {
        User user = null;

        try {
            JSONObject jsonObject = new JSONObject(message);

            user = User.singleton.get();
            user.resource_uri.set(jsonObject.getString("user"));
            // The stored email is the response's username, not the Google account name sent in
            // getParams.
            user.email.set(jsonObject.getString("username"));

            // A missing given or family name is replaced by a single space rather than left null.
            String firstName = (mPerson.getName().getGivenName() == null) ? " "
                    : mPerson.getName().getGivenName();
            String lastName = (mPerson.getName().getFamilyName() == null) ? " "
                    : mPerson.getName().getFamilyName();

            user.first_name.set(firstName);
            user.last_name.set(lastName);

            // Creation fields, uuid, nickname and avatar are written only for a signup; a login
            // updates the resource URI, email and names.
            if (isSignup(message)) {
                user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                user.creation_date.set(LtgUtilities.getUtcDate());
                user.client_creation_date.set(user.creation_date.getValue());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                user.uuid.set(jsonObject.getString("uuid"));
                // Set after the first and last names, so the user passed to the generator already
                // holds them.
                user.nickname.set(LtgUtilities.generateUserNickName(user));

                downloadPicture(user);
            }

            User.singleton.save();
            LocalStorage.getInstance().set("user_api_key", jsonObject.getString("api_key"));
        } catch (Exception e) {
            Log.e("LTG", "failed to login with " + LoginProviders.GOOGLE_PLUS + ": " + e.getMessage());
            onLoginFailed(null, isSignup(message));
            user = null;
        }

        return user;
    }

    /**
     * Stores the profile image URL as the avatar and prefetches the image into the Fresco disk
     * cache; the user is saved afterwards in onAuthorised.
     */
    private void downloadPicture(User user) {
        String profilePictureUrl = mPerson.getImage().getUrl();
        user.avatar.set(profilePictureUrl);

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(profilePictureUrl))
                .setImageType(ImageRequest.ImageType.SMALL)
                .build();

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToDiskCache(imageRequest,getActivity());
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("LTG", GooglePlayServicesUtil.getErrorString(result.getErrorCode()));

        // A resolution is started only after a user click and when none is already showing; if the
        // intent cannot be sent, the flag is reset and the client connects again.
        if (!mIntentInProgress && mSignInClicked && result.hasResolution()) {
            try {
                result.startResolutionForResult(getActivity(), RC_SIGN_IN);
                mIntentInProgress = true;
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else if (result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED && mSignInClicked) {
            showFailedDialog(getErrorMessage(), isSignup);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // If no current person is returned, nothing happens, even after a click.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                mPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                // Clears the account chosen for this client once its person has been read.
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);

                if (mSignInClicked){
                    logInWithGooglePlus();
                }
            }
        } catch (Exception e) {
            Log.e("LTG", "can't get user profile info from the google plus: " + e.getMessage());
            onLoginFailed(null, isSignup);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reopened at once, and onConnected then runs again.
        mGoogleApiClient.connect();
    }

    private void logInWithGooglePlus() {
        // Cleared before the token request so a later onConnected does not start a second login.
        mSignInClicked = false;
        getAccessToken(new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                authorise();
            }
        });
    }

    /**
     * Fetches an OAuth token for the connected account in the background; on success stores it
     * and calls back, while a recoverable auth error starts the resolution activity instead.
     */
    private void getAccessToken(final LtgUtilities.LtgCallback callback) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String accessToken = null;

                try {
                    Bundle appActivities = new Bundle();
                    // An empty request_visible_actions value is passed with the token request.
                    appActivities.putString("request_visible_actions", "");

                    String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    // Builds an "oauth2:" prefixed, space-separated scope list: the Plus login
                    // scope and the email-read scope.
                    String scope = "oauth2:" + Plus.SCOPE_PLUS_LOGIN
                            + " https://www.googleapis.com/auth/plus.profile.emails.read";

                    accessToken = GoogleAuthUtil.getToken(getActivity().getApplicationContext(), accountName, scope, appActivities);
                } catch (UserRecoverableAuthException e) {
                    // The login resumes after the recovery activity: the flag is set again, so
                    // onActivityResult, then reconnect, then onConnected, leads back here.
                    // Returning "wait" tells onPostExecute to do nothing.
                    mSignInClicked = true;
                    getActivity().startActivityForResult(e.getIntent(), RC_SIGN_IN);
                    return "wait";
                } catch (Exception e) {
                }

                // Any other failure leaves the token null, which onPostExecute reports as a failed
                // login.
                return accessToken;
            }

            @Override
            protected void onPostExecute(String token) {
                super.onPostExecute(token);

                // Null means failure and "wait" means a recovery activity is pending; any other
                // value is stored for getParams before authorise() runs.
                if (token == null) {
                    onLoginFailed(null, isSignup);
                } else if (!token.equals("wait")) {
                    mAccessToken = token;
                    callback.done();
                }
            }

        }.execute();
    }

    @Override
    protected void onAuthFailed(String message) {
        // The response can arrive after the fragment is detached, where getString would throw, so
        // the handling is skipped then.
        if (isAdded()) {
            mLoginButton.setEnabled(true);

            // "EmailMissing" must match exactly and reports no message; any text containing
            // "already exists" gets the email-exists message, and everything else is logged and
            // shown as the default error.
            if (message.equals("EmailMissing")) {
                onLoginFailed(null, isSignup(message));
            } else if (message.contains("already exists")) {
                onLoginFailed(getString(R.string.email_already_exist), isSignup(message));
            } else {
                Log.e("LTG", "authorization error: " + message);
                onLoginFailed(getString(R.string.default_error), isSignup(message));
            }

        }
    }

    @Override
    protected String getType() {
        // Turns the enum name into lower case with hyphens: GOOGLE_PLUS becomes "google-plus".
        return LoginProviders.GOOGLE_PLUS.name().toLowerCase(Locale.US).replace("_", "-");
    }
}
