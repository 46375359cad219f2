/*
 * Tests UserAccountActivity: email sign-up and login, the alerts for a taken email, a wrong
 * password and a wrong old password, forgot and change password, Facebook and Google sign-in, and
 * the screens the loader and dashboard start after login. launch() opens OnBoardingMainActivity
 * and builds the account screen from the intent it starts, so each test sees the fragment the hub
 * asked for. Social sign-ins write into private fields by reflection, handing over what their SDKs
 * would deliver. Results are read from the finishing activity, LocalStorage's API key, the User
 * singleton and the next intent's extras.
 */
package com.EvmeVan.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.stubserver.StubServer;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The account screens, opened from the onboarding hub as the app opens them, against the stand-in server. */
public class UserAccountActivityTest extends LtgTestCase {

    private ActivityController<UserAccountActivity> launch(boolean login) throws Exception {
        loadContent();
        OnBoardingMainActivity hub = Robolectric.buildActivity(OnBoardingMainActivity.class).setup().get();
        // true goes through the hub's sign-in path and shows LoginFragment. false goes through
        // startTest and shows EmailSignupFragment, as the first tests assert.
        if (login) hub.goToSignIn(null); else hub.startTest(null);
        Intent intent = nextStartedActivity(hub);
        // Fails early if the hub started some other screen.
        assertEquals(UserAccountActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UserAccountActivity> controller = Robolectric.buildActivity(UserAccountActivity.class, intent).setup();
        // Idling lets the fragment transactions started during setup finish before a test looks up
        // the shown fragment.
        idle();
        return controller;
    }

    private UserAccountActivity open(boolean login) throws Exception {
        return launch(login).get();
    }

    private static FacebookButtonFragment facebookButton(UserAccountActivity activity) {
        // The Facebook button is a child fragment of whichever fragment sits in center_container,
        // so it is found only on screens that host it. The cast fails otherwise.
        return (FacebookButtonFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.facebook_button_fragment);
    }

    private static Fragment shown(UserAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.center_container);
    }

    private static void type(UserAccountActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The field takes focus before its text changes, as it would when typed into.
        field.requestFocus();
        field.setText(text);
    }

    /** The message of the alert shown next (the progress dialog is an AlertDialog too). */
    private static String alertMessage() throws Exception {
        // ProgressDialog is also an AlertDialog, so it is excluded, and the dialog must be
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing matters: the next call then waits for a new showing dialog instead of reading
        // this one again.
        dialog.dismiss();
        return message;
    }

    @Test
    public void signUpByEmail() throws Exception {
        UserAccountActivity activity = open(false);
        assertTrue(shown(activity) instanceof EmailSignupFragment);
        type(activity, R.id.first_name, "Ann");
        type(activity, R.id.last_name, "Lee");
        type(activity, R.id.email_address, "ann@example.com");
        type(activity, R.id.password, "abc");
        // The other three fields are already filled, so only the password decides: abc keeps
        // submit disabled and secret1 enables it.
        assertFalse(activity.findViewById(R.id.submit_button).isEnabled());
        type(activity, R.id.password, "secret1");
        assertTrue(activity.findViewById(R.id.submit_button).isEnabled());
        activity.findViewById(R.id.submit_button).performClick();
        // The activity finishes once sign-up succeeds, and the checks after it read what that left
        // behind.
        waitFor(() -> activity.isFinishing());
        assertEquals(server.getApiKey("ann@example.com"), LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
        assertEquals("ann@example.com", User.singleton.get().email.getValue());
        // The sign-up award has already been counted locally.
        assertTrue(PointsSystem.getInstance().getTotalPoints() > 0);
        Intent next = nextStartedActivity(activity);
        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        // The isUserSignUp extra tells the loader this is a new account.
        assertTrue(next.getBooleanExtra("isUserSignUp", false));
    }

    @Test
    public void signUpWithAnEmailThatExists() throws Exception {
        // The account exists on the server before the form is sent, so sign-up must show the
        // email_already_exist alert instead of finishing.
        server.createUser("ann@example.com", "password1", "Ann", "Lee");
        UserAccountActivity activity = open(false);
        type(activity, R.id.first_name, "Ann");
        type(activity, R.id.last_name, "Lee");
        type(activity, R.id.email_address, "ann@example.com");
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.email_already_exist), alertMessage());
    }

    @Test
    public void logInByEmail() throws Exception {
        server.createUser("ann@example.com", "password1", "Ann", "Lee");
        UserAccountActivity activity = open(true);
        assertTrue(shown(activity) instanceof LoginFragment);
        type(activity, R.id.email_address, "ann@example.com");
        type(activity, R.id.password, "wrong12");
        activity.findViewById(R.id.submit_button).performClick();
        // A wrong password shows error_login and leaves the screen open, so the same form is
        // retried with the right password.
        assertEquals(activity.getString(R.string.error_login), alertMessage());
        assertFalse(activity.isFinishing());
        type(activity, R.id.password, "password1");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(server.getApiKey("ann@example.com"), LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
        Intent next = nextStartedActivity(activity);
        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        // A login sets isUserLoggedIn rather than isUserSignUp.
        assertTrue(next.getBooleanExtra("isUserLoggedIn", false));
    }

    /**
     * Logs an onboarded account in by email, as on a fresh install, and opens the loader, then the
     * dashboard it goes on to; returns the screens they started, in turn. The server keeps the
     * account's creation date unless one is given.
     */
    private List<String> logInThroughTheLoader(String creationDate) throws Exception {
        server.createUser("ann@example.com", "password1", "Ann", "Lee");
        int id = server.getUserId("ann@example.com");
        // The server's user row is marked as done with onboarding and, when a date is given, gets
        // that creation date. It is then written back so the login downloads it.
        JSONObject row = server.getRows("user", id).get(0).put("is_done_onboarding", true);
        server.putRow("user", creationDate == null ? row : row.put("creation_date", creationDate), id);
        UserAccountActivity activity = open(true);
        type(activity, R.id.email_address, "ann@example.com");
        type(activity, R.id.password, "password1");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.isFinishing());
        // LoaderActivity is built from the intent the account screen started, so it receives the
        // login extras.
        Activity screen = Robolectric.buildActivity(LoaderActivity.class, nextStartedActivity(activity)).setup().get();
        waitFor(screen::isFinishing);
        List<String> started = new ArrayList<>();
        // Drains every intent the loader started, in order; getNextStartedActivity returns null
        // once none are left.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; )
            started.add(intent.getComponent().getClassName());
        // The dashboard is built with a plain intent, and the screens it starts are appended after
        // the loader's.
        screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; )
            started.add(intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void anAccountCreatedBeforeTheActivationDateLogsInWithNoPurchaseScreen() throws Exception {
        // An account with an early creation date reaches only the dashboard.
        assertEquals(List.of(DashboardActivity.class.getName()), logInThroughTheLoader("2017-06-01T00:00:00.000Z"));
    }

    @Test
    public void aNewAccountLoggingInMeetsThePurchaseScreenAtTheDashboard() throws Exception {
        // With the creation date the server keeps for the account, the dashboard goes on to
        // BillingActivity.
        assertEquals(List.of(DashboardActivity.class.getName(), BillingActivity.class.getName()), logInThroughTheLoader(null));
    }

    @Test
    public void forgotPasswordFromTheLoginScreen() throws Exception {
        server.createUser("ann@example.com", "password1", "Ann", "Lee");
        UserAccountActivity activity = open(true);
        type(activity, R.id.email_address, "ann@example.com");
        // The forgot link carries the typed email over to ForgotPasswordFragment, which the next
        // assertion checks.
        activity.findViewById(R.id.forgot_password).performClick();
        idle();
        assertTrue(shown(activity) instanceof ForgotPasswordFragment);
        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.email_address)).getText().toString());
        activity.findViewById(R.id.submit_button).performClick();
        // The confirmation alert names the email the reset was sent to.
        assertEquals(activity.getString(R.string.forgot_password_sent, "ann@example.com"), alertMessage());
    }

    @Test
    public void changePasswordHostedInTheAccountScreen() throws Exception {
        logIn("ann@example.com");
        // No intent is given here. The change-password fragment is put into the center container
        // directly.
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.center_container, new ChangePasswordFragment()).commitNow();
        type(activity, R.id.password, "wrong12");
        type(activity, R.id.new_password, "newpass1");
        activity.findViewById(R.id.submit_button).performClick();
        // A wrong old password shows valid_old_password and the screen stays open. The old
        // password logIn gave the account then lets the change reach the server.
        assertEquals(activity.getString(R.string.valid_old_password), alertMessage());
        type(activity, R.id.password, "password1");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("newpass1", server.getPassword("ann@example.com"));
    }

    /** Hands the fragment's Facebook callback a token, as the SDK does after its login screen. */
    @SuppressWarnings("unchecked")
    private static void facebookHandsToken(FacebookButtonFragment fragment, String token) throws Exception {
        // mCallbackManager is the fragment's private CallbackManager, and its implementation keeps
        // a private callbacks map keyed by request code.
        Field managerField = FacebookButtonFragment.class.getDeclaredField("mCallbackManager");
        managerField.setAccessible(true);
        Field callbacksField = CallbackManagerImpl.class.getDeclaredField("callbacks");
        callbacksField.setAccessible(true);
        Object registered = ((Map<Integer, Object>) callbacksField.get(managerField.get(fragment)))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        // Every field of that object whose type is a FacebookCallback is called with a successful
        // LoginResult.
        for (Field f : registered.getClass().getDeclaredFields()) {
            if (FacebookCallback.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                // The token carries the app id and user id 42, the same id as the profiles the
                // tests set. Its other fields stay null and both permission sets are empty.
                AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "42",
                        null, null, null, null, null, null);
                ((FacebookCallback<LoginResult>) f.get(registered)).onSuccess(
                        new LoginResult(accessToken, new HashSet<String>(), new HashSet<String>()));
            }
        }
    }

    @Test
    public void facebookSignInWithoutAnEmailAsksForOne() throws Exception {
        UserAccountActivity activity = open(true);
        FacebookButtonFragment button = facebookButton(activity);
        // The profile is set before the token arrives, so the fragment already has the names when
        // the login result comes in.
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        idle();
        facebookHandsToken(button, "fb-token");
        // No email is set on the server for this Facebook token, so the flow moves to
        // FacebookEmailFragment to ask for one.
        waitFor(() -> shown(activity) instanceof FacebookEmailFragment);
        type(activity, R.id.email_address, "ann@example.com");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(server.getApiKey("ann@example.com"), LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
        // Submitting the email signs a new user up, as isUserSignUp shows.
        assertTrue(nextStartedActivity(activity).getBooleanExtra("isUserSignUp", false));
    }

    @Test
    public void theFacebookEmailScreenKeepsItsTokenWhenRebuilt() throws Exception {
        ActivityController<UserAccountActivity> controller = launch(true);
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        idle();
        facebookHandsToken(facebookButton(controller.get()), "fb-token");
        waitFor(() -> shown(controller.get()) instanceof FacebookEmailFragment);
        // as on a rotation: the screen is rebuilt from its saved state
        UserAccountActivity activity = controller.recreate().get();
        idle();
        type(activity, R.id.email_address, "ann@example.com");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(server.getApiKey("ann@example.com"), LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
    }

    @Test
    public void aSecondFacebookClickAfterTheServerWasDownSignsIn() throws Exception {
        UserAccountActivity activity = open(true);
        FacebookButtonFragment button = facebookButton(activity);
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        idle();
        // While maintenance is on, the sign-in request fails and an alert appears. Maintenance is
        // turned off again before the retry.
        StubServer.setMaintenance(true);
        facebookHandsToken(button, "fb-token");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        StubServer.setMaintenance(false);

        // the fragment tag gives its id to the button, the fragment's view
        button.getView().performClick();
        facebookHandsToken(button, "fb-token");
        waitFor(() -> shown(activity) instanceof FacebookEmailFragment);
    }

    @Test
    public void aFacebookProfileThatArrivesAfterARotationReachesOnlyTheRebuiltScreen() throws Exception {
        ActivityController<UserAccountActivity> controller = launch(true);
        // The token reaches the old screen before the rotation, and the profile is set only after
        // the rebuild.
        facebookHandsToken(facebookButton(controller.get()), "fb-token");
        UserAccountActivity activity = controller.recreate().get();
        idle();

        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        idle();
        // A token handed to the rebuilt screen's button, with the profile now known, must lead
        // that screen to its email step.
        facebookHandsToken(facebookButton(activity), "fb-token");
        waitFor(() -> shown(activity) instanceof FacebookEmailFragment);
    }

    @Test
    public void googleSignInSignsANewUserUp() throws Exception {
        // The server maps this Google token to the account's email, so the flow needs no email
        // screen.
        server.setSocialEmail("google-plus", "g-token", "ann@example.com");
        UserAccountActivity activity = open(true);
        GoogleButtonFragment button = (GoogleButtonFragment) shown(activity).getChildFragmentManager()
                .findFragmentById(R.id.google_button_fragment);
        // GoogleAuthUtil can give no token here: the fragment gets the person and token its
        // connection and token fetch would have stored
        set(button, "mPerson", new Person() {
            public Name getName() { return new Name() {
                public String getGivenName() { return "Ann"; }
                public String getFamilyName() { return "Lee"; }
            }; }
            public Image getImage() { return () -> "http://127.0.0.1/avatar.png"; }
        });
        set(button, "mAccessToken", "g-token");
        // authorise sends what was stored above, and the user is signed up as a new account.
        button.authorise();
        waitFor(() -> activity.isFinishing());
        assertEquals("ann@example.com", User.singleton.get().email.getValue());
        assertEquals(server.getApiKey("ann@example.com"), LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
        assertTrue(nextStartedActivity(activity).getBooleanExtra("isUserSignUp", false));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, and
        // throws NoSuchFieldException if the name is absent there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
