/*
 * Signs the user in or up with Facebook, then exchanges the access token for an account on the
 * server's socialauthentication endpoint. A click clears the previous token and starts a Facebook
 * login asking for email and public_profile. The result reaches the registered callback when
 * onActivityResult is forwarded to mCallbackManager. The token from the login callback and the
 * profile from a ProfileTracker can arrive in either order, so each handler stores its value under
 * mBlocker and calls afterFacebookLogin only once both are present and loggedIn is false. That
 * method calls the inherited authorise, and the results are handled in onAuthorised and
 * onAuthFailed.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookButtonFragment extends AbsLoginFragment {

    /**
     * This text comes from the fragment's XML attribute and is applied once the button exists.
     */
    private String mButtonText;

    /**
     * This holds the token from the first successful login after the latest click. Null means no
     * token has arrived yet in the current attempt.
     */
    private String mAccessToekn;

    /**
     * This is the first profile reported since initProviderButton last reset it. A click does not
     * clear it, so a later attempt reuses the cached profile.
     */
    private Profile mProfile;

    private CallbackManager mCallbackManager;

    /**
     * afterFacebookLogin sets this to true so that a late token or profile cannot start authorise
     * a second time. Only a click clears it.
     */
    private boolean loggedIn;

    private Button mLoginButton;

    /**
     * This lock makes the check-then-set of mAccessToekn and mProfile atomic between the two
     * handlers.
     */
    private Object mBlocker = new Object();

    private ProfileTracker mProfileTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_button, container, false);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Only index 0 of the FacebookFragment styleable is read. If the button already exists it
        // is updated here; otherwise onViewCreated applies mButtonText.
        TypedArray a = activity.obtainStyledAttributes(attrs,
                com.EvmeVan.R.styleable.FacebookFragment);

        CharSequence text = a.getText(0);
        if (text != null) {
            mButtonText = text.toString();
            if (!TextUtils.isEmpty(mButtonText) && mLoginButton != null) {
                mLoginButton.setText(mButtonText);
            }
        }
        // The TypedArray is recycled so the system can reuse it. It must not be read after this
        // call.
        a.recycle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The SDK is initialized before the CallbackManager is created below. A new manager is
        // created on every attach, and initProviderButton registers against it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity);
        }

        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoginButton = (Button) view.findViewById(R.id.facebook_fragment_button);
        if (!TextUtils.isEmpty(mButtonText)) {
            mLoginButton.setText(mButtonText);
        }

        // This needs mLoginButton to be set first, because it attaches the click listener to that
        // button.
        initProviderButton();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onViewCreated starts a new tracker. A fragment restored without a view has none.
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
        }
    }

    @Override
    public void setButtonText(String text) {
        // This dereferences mLoginButton, so it must only be called after onViewCreated.
        mLoginButton.setText(text);
    }

    @Override
    public void setIsSignup(boolean isSignup) {
        super.setIsSignup(isSignup);

        if (isSignup) {
            setButtonText(getString(R.string.facebook_signup_button));
        } else {
            setButtonText(getString(R.string.facebook_login_button));
        }
    }

    /**
     * getParams is used here only as a check; it returns null only when building the JSON failed.
     * The Facebook session is logged out after handing off, but the token string stays in
     * mAccessToekn for the request and for onAuthFailed.
     */
    private void afterFacebookLogin() {
        loggedIn = true;
        final JSONObject params = getParams();
        if (params != null) {
            authorise();
        } else {
            onLoginFailed("Parsing error", false);
        }

        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, none of onSuccess, onCancel or onError would run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void initProviderButton() {

        // reset the cached profile:
        mProfile = null;

        // The callback is registered each time the view is created, against the manager made in
        // onAttach.
        LoginManager.getInstance().registerCallback(
                mCallbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (mAccessToekn == null) {
                            synchronized (mBlocker) {
                                // mAccessToekn is cleared only by a click, so within one
                                // click later successes leave the first token unchanged.
                                if (mAccessToekn == null) {
                                    mAccessToekn = loginResult.getAccessToken().getToken();
                                    // If the profile has not arrived yet, the tracker below
                                    // finishes the handshake instead.
                                    if (mProfile != null && !loggedIn) {
                                        afterFacebookLogin();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        //do nothing
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are always reported with false as the signup flag, whatever
                        // isSignup is.
                        onLoginFailed(exception.getMessage(), false);
                    }
                });

        // get the profile of the user, which may arrive after the access token
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Only the first profile change after a reset is kept. The null profile reported
                // after logOut is therefore ignored once a profile is cached.
                if (mProfile == null) {
                    synchronized (mBlocker) {
                        if (mProfile == null) {
                            mProfile = currentProfile;
                            if (mAccessToekn != null && !loggedIn) {
                                afterFacebookLogin();
                            }
                        }
                    }
                }
            }
        };

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing these lets the token and profile handshake start the login again.
                loggedIn = false;
                mAccessToekn = null;
                // check network state:
                if (!LtgUtilities.isNetworkAvailable(getActivity())) {
                    onLoginFailed(getString(R.string.social_network_failed_text), isSignup);
                } else {
                    new AnalyticsEvent((isSignup) ? "Signup Buttons" : "Login Buttons")
                            .set("Button Type", "Facebook", false)
                            .send();
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email", "public_profile"));
                }
            }
        });
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("backend", getType());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            // org.json removes the key when it is given a null value, so "access_token" is omitted
            // while mAccessToekn is null.
            userObject.put("access_token", mAccessToekn);
        } catch (JSONException e) {
            e.printStackTrace();
            userObject = null;
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "socialauthentication/";
    }

    @Override
    protected User onAuthorised(String msg) {
        try {
            // caching for the next time:
            JSONObject jsonObject = new JSONObject(msg);
            User user = User.singleton.get();
            user.resource_uri.set(jsonObject.getString("user"));
            user.email.set(jsonObject.getString("username"));

            String firstName = mProfile.getFirstName() == null ? " " : mProfile.getFirstName();
            String lastName = mProfile.getLastName() == null ? " " : mProfile.getLastName();

            user.first_name.set(firstName);
            user.last_name.set(lastName);
            if (isSignup(msg)) {
                user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                user.creation_date.set(LtgUtilities.getUtcDate());
                user.client_creation_date.set(user.creation_date.getValue());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                user.uuid.set(jsonObject.getString("uuid"));
                user.nickname.set(LtgUtilities.generateUserNickName(user));
                downloadPicture(user);
            }
            User.singleton.save();

            LocalStorage.getInstance().set("user_api_key", jsonObject.getString("api_key"));
            return user;
        } catch (Exception e) {
            Log.e("LTG", "failed to login with " + getType() + ": " + e.getMessage());
            onLoginFailed(null, isSignup(msg));
        }

        return null;
    }

    private void downloadPicture(User user) {
        // The 180x180 picture URI is saved as the avatar and prefetched into the image pipeline's
        // disk cache.
        final String imageForCaching = mProfile.getProfilePictureUri(180, 180).toString();
        user.avatar.set(imageForCaching);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageForCaching))
                .setImageType(ImageRequest.ImageType.SMALL)
                .build();
        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, getActivity());
    }

    @Override
    protected void onAuthFailed(final String msg) {
        // While the profile is missing, this method re-posts itself every 500 ms on a Handler
        // bound to the calling thread's looper, with no retry limit. The cast below requires the
        // host activity to be a UserAccountActivity.
        if (msg.equals("EmailMissing")) {
            if (mProfile == null) {
                // the profile hasn't arrived yet, retry shortly
                final Handler waitForData = new Handler();
                waitForData.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAuthFailed(msg);
                    }
                }, 500);
            } else {
                String firstName = mProfile.getFirstName() == null ? " " : mProfile.getFirstName();
                String lastName = mProfile.getLastName() == null ? " " : mProfile.getLastName();
                User user = User.singleton.get();
                user.first_name.set(firstName);
                user.last_name.set(lastName);
                user.nickname.set(LtgUtilities.generateUserNickName(user));
                downloadPicture(user);
                User.singleton.save();
                ((UserAccountActivity) getActivity()).onFacebookEmailRequired(mProfile.getId(), mAccessToekn);
            }
        } else if (msg.contains("already exists")) {
            onLoginFailed(getString(R.string.email_already_exist), isSignup(msg));
        } else {
            Log.e("LTG", "authorization error: " + msg);
            onLoginFailed(getString(R.string.default_error), isSignup(msg));
        }
    }

    @Override
    protected String getType() {
        // FACEBOOK becomes "facebook". Underscores would turn into hyphens, and Locale.US keeps
        // the lowercasing independent of the device locale.
        return LoginProviders.FACEBOOK.name().toLowerCase(Locale.US).replace("_", "-");
    }
}
