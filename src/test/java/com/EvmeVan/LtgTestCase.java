package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.stubserver.StubServer;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.android.vending.billing.InAppBillingService;
import com.facebook.internal.FacebookInitProvider;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the tests that run the app: a fresh stand-in server that the app's server setting points
 * at, Facebook's init provider (Robolectric installs no manifest provider), and the app's static
 * singletons reset, since Robolectric keeps static state from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LtgTestCase {
    protected StubServer server;
    private static volatile Throwable crash;

    @Before
    public void startApp() throws Exception {
        // A throw on a background thread would end the test process; make it fail the test.
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> crash = throwable);
        reset(LtgDatabase.class, "ltgDatabase");
        reset(LocalStorage.class, "localStorage");
        reset(UserInfo.class, "userInfo");
        reset(UserProgress.class, "userProgress");
        reset(UserProfileProgress.class, "sInstance");
        reset(PointsSystem.class, "pointsSystem");
        reset(LtgActivity.class, "sessionDepth");
        reset(BillingManager.class, "instance");
        User.singleton.clear();
        // Robolectric has no ANDROID_ID, which every device has; rows are saved with it
        LtgApp.ANDROID_UID = "0123456789abcdef";
        StubServer.setMaintenance(false);
        server = StubServer.start(0);
        System.setProperty(LtgApp.SERVER_URL_PROPERTY, server.getBaseUrl());
        // The Facebook SDK's start binds Play services' ad-id service and waits for it on a pool
        // thread that AsyncTask shares; Robolectric never connects it, so it must refuse the bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.EvmeVan.FacebookInitProvider");
    }

    @After
    public void stopServer() throws Exception {
        // A request still in flight would call back into the next test, before its app exists, and
        // a cancelled one calls back at once with no response; so each is let finish while the server runs.
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        Field inFlight = Ion.class.getDeclaredField("inFlight");
        inFlight.setAccessible(true);
        waitFor(() -> {
            synchronized (ion) {
                for (Object group : ((Map<?, ?>) inFlight.get(ion)).keySet())
                    if (ion.getPendingRequestCount(group) > 0) return false;
            }
            return true;
        });
        server.stop();
        System.clearProperty(LtgApp.SERVER_URL_PROPERTY);
        checkNoCrash();
    }

    private static void checkNoCrash() {
        if (crash != null)
            throw new AssertionError("crashed on a background thread", crash);
    }

    /**
     * Signs an account up on the server and stores it as the app does after a sign-up: the user's
     * email and resource_uri, and the api key.
     */
    protected JSONObject logIn(String email) throws Exception {
        JSONObject account = server.createUser(email, "password1", "Ann", "Lee");
        User user = User.singleton.get();
        user.email.set(email);
        user.resource_uri.set(account.getString("resource_uri"));
        user.uuid.set(account.getString("uuid"));
        user.creation_date.set(account.getString("creation_date"));
        User.singleton.save(false);
        LocalStorage.getInstance().set(LocalStorage.USER_API_KEY, account.getString("api_key"));
        return account;
    }

    /** Runs the main looper (and so the callbacks of background work) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            checkNoCrash();
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }

    /** Seeds the content tables from the bundled content, as the app does on its first start. */
    protected void loadContent() throws Exception {
        final boolean[] loaded = {false};
        LtgDatabase.getInstance().loadStaticContent(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /**
     * The next screen the activity started, past the purchase screen that the premium check opens
     * on every resume for a user who must buy.
     */
    protected static Intent nextStartedActivity(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && BillingActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Waits until the activity has started its next screen, as nextStartedActivity gives it. */
    protected static Intent awaitNextStartedActivity(Activity activity) throws Exception {
        final Intent[] next = {null};
        waitFor(() -> (next[0] = nextStartedActivity(activity)) != null);
        return next[0];
    }

    /** Runs what the main looper has queued now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the activity's whole window out on a 1080 x 1920 screen and draws it, as a frame does. */
    protected static void drawScreen(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        screen.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** Makes the stand-in store sell (paid) or refuse every purchase; its field has no setter. */
    protected static void setStorePaid(boolean paid) throws Exception {
        Field field = InAppBillingService.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Taps a score field and picks the value in its number picker (steps of 1 from 130). */
    protected static void pickScore(View field, int score) {
        field.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals("130", picker.getDisplayedValues()[0]);
        picker.setValue(score - 130);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
