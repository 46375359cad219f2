package com.EvmeVan.ui.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.EvmeVan.R;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;
import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.Date;

/**
 * The app's side of in-app billing, over the store's billing library: product details and prices,
 * purchases, and whether a user must buy or has bought. The result of each purchase is handed to
 * onBillingResponse of the screen that started it.
 */
public class BillingManager implements BillingProcessor.IBillingHandler {

    /** Store products; toString() is the product id (SKU). */
    public enum ProductId {
        MOBILE_PACKAGE("mobile");

        private final String sku;

        ProductId(String sku) {
            this.sku = sku;
        }

        @Override
        public String toString() {
            return sku;
        }
    }

    /** A purchase result: error is null on success; accessToken is the purchase's token. */
    public static class BillingResponse {
        public final Exception error;
        public final String accessToken;

        public BillingResponse(Exception error, String accessToken) {
            this.error = error;
            this.accessToken = accessToken;
        }
    }

    private static BillingManager instance;

    private final BillingProcessor billingProcessor;
    private LtgActivity purchasingActivity;
    /** Empty until a store purchase starts (a web checkout names no product). */
    private String productId = "";

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    private BillingManager() {
        Context context = LtgApp.getInstance();
        // Where no Play Store is installed (as here), the library reaches the stand-in store
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            context = InAppBillingService.bindingContext(context);
        }
        billingProcessor = new BillingProcessor(context, context.getString(R.string.billing_license_key), this);
    }

    /** Where purchases are made, as analytics reports it. */
    public String getPurchaseSource() {
        return "Google Play";
    }

    /** The store's details of a product, or null when the store has none. */
    public SkuDetails getProductDetails(String productId) {
        return billingProcessor.getPurchaseListingDetails(productId);
    }

    public String getPrice(ProductId productId) {
        SkuDetails details = getProductDetails(productId.toString());
        return details == null ? "" : details.priceText;
    }

    /** The product of the last purchase started. */
    public String getProductName() {
        return productId;
    }

    public void purchase(Activity activity, String productId) {
        this.productId = productId;
        purchasingActivity = activity instanceof LtgActivity ? (LtgActivity) activity : null;
        if (!billingProcessor.isInitialized()) {
            respond(new BillingResponse(new Exception("The store is not connected"), null));
        } else {
            billingProcessor.purchase(activity, productId);
        }
    }

    /** True when the result was the store's answer to a purchase. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    /** True when this account owns a product on the store. */
    public boolean isPremium() {
        return !billingProcessor.listOwnedProducts().isEmpty();
    }

    /**
     * True while premium is required and the user was created on or after the activation date. It
     * decides on a known creation date: after a login the date is empty until the loader downloads it.
     */
    public boolean isUserRequiredPurchase(User user) {
        Date created = LtgUtilities.convertToDate(user.creation_date.getValue());
        return TweakManager.getInstance().isPremiumRequired()
                && created.getTime() != 0 && !created.before(TweakManager.getInstance().getInAppActivationDate());
    }

    private void respond(BillingResponse response) {
        if (purchasingActivity != null) {
            purchasingActivity.onBillingResponse(response);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        respond(new BillingResponse(null, details.purchaseToken));
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        respond(new BillingResponse(new Exception("Billing error " + errorCode, error), null));
    }

    @Override
    public void onBillingInitialized() {
    }
}
