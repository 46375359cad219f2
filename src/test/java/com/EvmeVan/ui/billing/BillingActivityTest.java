/*
 * Checks when a user is sent to the purchase screen and what that screen offers. A user whose
 * creation date comes from a fresh login is redirected from a leaderboard screen to
 * BillingActivity, and each test builds that screen from the redirect intent. It then shows one of
 * three offers: the plan list, a single package when the plans can't be fetched because the test
 * server is stopped, or a web checkout when the static offer type is set to WEB_OFFER. The static
 * offer type and the store's paid flag outlive a test, so both are reset after each one.
 */
package com.EvmeVan.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class BillingActivityTest extends LtgTestCase {

    /**
     * Static fields keep their values across tests in the same run, so this puts the offer type
     * and the store flag back before the next test starts.
     */
    @After
    public void unpaid() throws Exception {
        setStorePaid(false);
        TweakManager.InAppOfferType.MOBILE_PACKAGES = 2;
    }

    /** Opens a screen that checks; returns the screen it sent the user to, or null. */
    private static Intent openCheckingScreen() {
        // A null return means the screen let the user stay; otherwise it is the intent of the
        // screen the user was sent to.
        return shadowOf(Robolectric.buildActivity(LeaderBoardActivity.class).setup().get()).getNextStartedActivity();
    }

    /** A user who signed up now, so must buy, opens a screen; returns where it sent the user. */
    private Intent sendToPurchaseScreen() throws Exception {
        // Copies the creation date from the login response onto the stored user, so the user
        // counts as just signed up and is redirected.
        User.singleton.get().creation_date.set(logIn("ann@example.com").getString("creation_date"));
        User.singleton.save(false);
        Intent sent = openCheckingScreen();
        // If no screen was started, sent is null and getComponent throws, so the test fails here
        // rather than later.
        assertEquals(BillingActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** The purchase screen, once it has loaded its offer. */
    private static BillingActivity show(Intent sent) throws Exception {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, sent).setup().get();
        // The progress layout stays visible until the offer has loaded, so its GONE state is the
        // signal that the offer's views can be read.
        waitFor(() -> activity.binding.progressLayout.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * True if any message logged under the tag begins with the prefix; messages are matched from
     * their first character only.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(start)) return true;
        return false;
    }

    /** Taps the first package card; with a paid store, hands back the store screen's answer. */
    private static void buyFirstPackage(BillingActivity activity) {
        // Pending work runs first, so the package cards exist before getChildAt(0) is called.
        idle();
        activity.binding.packages.getChildAt(0).performClick();
        ShadowActivity.IntentSenderRequest storeScreen = shadowOf(activity).getLastIntentSenderRequest();
        // A null request means the store never opened its screen, as when it is unpaid, and then
        // no result is delivered.
        if (storeScreen != null) {
            // Robolectric shows no store screen: deliver its answer as Android would
            Intent answer = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).callOnActivityResult(storeScreen.requestCode, Activity.RESULT_OK, answer);
        }
    }

    @Test
    public void thePackagesOfferListsThePricedPlansAndTheUnpaidStoreRefusesTheTap() throws Exception {
        BillingActivity activity = show(sendToPurchaseScreen());

        assertEquals(View.VISIBLE, activity.binding.packagesLayout.getVisibility());
        // "mobile" and the plan the store doesn't sell are left out
        assertEquals(2, activity.binding.packages.getAdapter().getItemCount());
        idle();
        View card = activity.binding.packages.getChildAt(0);
        assertEquals("Premium Monthly ", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("$9.99", ((TextView) card.findViewById(R.id.price)).getText().toString());
        // bullets by their order: a value, a check, a cross
        android.support.v7.widget.RecyclerView bullets = card.findViewById(R.id.bullets_descritption);
        View first = bullets.getChildAt(0), second = bullets.getChildAt(1), third = bullets.getChildAt(2);
        assertEquals("Access", ((TextView) first.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("1 month", ((TextView) first.findViewById(R.id.tvCheckValue)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.ivCheck).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.ivCross).getVisibility());

        buyFirstPackage(activity);

        // With the unpaid store, no store screen was requested, an error was logged, the screen
        // stays open, and no completed purchase is logged.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(logged("PrepApp", "Billing error"));
        assertFalse(activity.isFinishing());
        assertFalse(logged("Localytics", "Purchase Complete"));
        assertFalse(BillingManager.getInstance().isPremium());
    }

    @Test
    public void aPaidStoreCompletesThePurchaseAndTheUserIsPremium() throws Exception {
        setStorePaid(true);
        BillingActivity activity = show(sendToPurchaseScreen());

        buyFirstPackage(activity);

        assertTrue(logged("Localytics", "Purchase Complete"));
        assertTrue(activity.isFinishing());
        assertTrue(BillingManager.getInstance().isPremium());
    }

    @Test
    public void withoutThePlansTheSinglePackageIsOfferedAndTheUnpaidStoreRefusesIt() throws Exception {
        Intent sent = sendToPurchaseScreen();
        // The server is stopped after the redirect, so the login still works but the purchase
        // screen can't fetch its plans and falls back to the single package.
        server.stop();
        BillingActivity activity = show(sent);

        assertEquals("All of it for $19.99, once", activity.binding.price.getText().toString());
        assertEquals(1, activity.binding.promotionList.getChildCount());

        // With the unpaid store, the single package's purchase fails: the flow-started flag stays
        // false and the progress layout is hidden again.
        activity.binding.purchaseButton.performClick();

        assertTrue(logged("PrepApp", "Billing error"));
        assertFalse(LocalStorage.getInstance().getBoolean("purchase_flow_started"));
        assertEquals(View.GONE, activity.binding.progressLayout.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWebCheckoutOpensWithTheUsersTokenAndItsSuccessPageEndsThePurchase() throws Exception {
        // Switches the purchase screen to the web checkout, which loads a page in its web view
        // instead of listing packages.
        TweakManager.InAppOfferType.MOBILE_PACKAGES = TweakManager.InAppOfferType.WEB_OFFER;
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, sendToPurchaseScreen()).setup().get();
        waitFor(() -> shadowOf(activity.binding.purchaseWebView).getLastLoadedUrl() != null);

        String url = shadowOf(activity.binding.purchaseWebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://GRE.prepapp.example/plans-and-pricing?token="));
        // The token is everything after "token=", whose six characters are skipped;
        // "...?token=abc" gives "abc".
        String token = url.substring(url.indexOf("token=") + 6);
        // The server must resolve that token to the logged-in user's id.
        assertEquals(server.getUserId("ann@example.com"), server.getPurchaseTokenUser(token));

        // Loading the success page as a resource is enough to end the purchase: the screen
        // finishes and a completed purchase is logged.
        shadowOf(activity.binding.purchaseWebView).getWebViewClient()
                .onLoadResource(activity.binding.purchaseWebView, "https://GRE.prepapp.example/purchase-success/");
        waitFor(activity::isFinishing);
        assertTrue(logged("Localytics", "Purchase Complete"));
    }

    @Test
    public void whenTheWebCheckoutCantStartTheSinglePackageIsOffered() throws Exception {
        TweakManager.InAppOfferType.MOBILE_PACKAGES = TweakManager.InAppOfferType.WEB_OFFER;
        Intent sent = sendToPurchaseScreen();
        server.stop();
        // With the server stopped, the web checkout can't start, so its web view is hidden and the
        // single package is shown instead.
        BillingActivity activity = show(sent);

        assertEquals("All of it for $19.99, once", activity.binding.price.getText().toString());
        assertEquals(View.GONE, activity.binding.purchaseWebView.getVisibility());
    }

    @Test
    public void aUserWhoNeedntBuyIsNotSentToThePurchaseScreen() throws Exception {
        // logged out
        assertNull(openCheckingScreen());
        // created before the activation date
        logIn("ann@example.com");
        User.singleton.get().creation_date.set("2017-12-31T23:59:59.000Z");
        User.singleton.save(false);
        assertNull(openCheckingScreen());
    }

    @Test
    public void aUserWhoBoughtIsNotSentToThePurchaseScreenAgain() throws Exception {
        setStorePaid(true);
        // After a completed purchase the user is premium, so the checking screen starts nothing.
        buyFirstPackage(show(sendToPurchaseScreen()));

        assertNull(openCheckingScreen());
    }
}
