/*
 * Shows the in-app purchase screen, and the offer number decides which of three layouts is built.
 * Offer 1 is a static promotion whose purchase button starts the store flow through
 * BillingManager. Offer 0 posts for a token and loads a web purchase page in a WebView. Offer 2
 * fetches a plan list and fills a package list from the store's product details. If either network
 * call fails, the code falls back to the offer 1 layout. A success from the store callback or from
 * the web page sends analytics and finishes, and finish clears the purchase_flow_started flag that
 * purchase sets.
 */
package com.EvmeVan.ui.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.databinding.ActivityBillingBinding;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.util.Util;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingActivity extends LtgActivity {

    /**
     * Replaced each time loadContentView runs, and null before the first run, which is why
     * purchase and onBillingResponse check it.
     */
    ActivityBillingBinding binding;
    /**
     * True only while the offer 2 plan list is loading, so a billing response in that window does
     * not hide the spinner early.
     */
    Boolean showingProgressView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadContentView(TweakManager.getInstance().getInAppOffer());
    }

    protected void loadContentView(int offerId) {
        // Inflates a new layout every time, so a fallback call with offer 1 discards the views and
        // state of the failed attempt.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_billing);
        setTitle(R.string.billing_activity_title);

        // Type is read from the tweak value, not offerId, so after a fallback to offer 1 the event
        // still reports the original offer.
        new AnalyticsEvent("In App Offer Page")
            .set("Source", BillingManager.getInstance().getPurchaseSource().toString())
            .set("Type", "Offer " + TweakManager.getInstance().getInAppOffer())
            .send();

        // Only this branch tests offerId; the later branches test the tweak value again, so a
        // fallback call with 1 always lands here.
        if (offerId == 1) {
            // Fills the promotion price string with the store price of MOBILE_PACKAGE.
            binding.price.setText(getString(R.string.promotion_price, BillingManager
                    .getInstance().getPrice(BillingManager.ProductId.MOBILE_PACKAGE)));
            binding.getRoot().setBackgroundColor(Util.getCompatColor(BillingActivity.this, R.color.light_blue));
            binding.icon.setImageResource(R.drawable.premium_lock_white);
            binding.title.setTextColor(Util.getCompatColor(BillingActivity.this, android.R.color.white));
            binding.title.setVisibility(View.GONE);
            binding.price.setTextColor(Util.getCompatColor(BillingActivity.this, R.color.white_opacity_75));
            binding.purchaseButton.setTextColor(Util.getCompatColor(BillingActivity.this, R.color.light_blue));
            binding.purchaseButton.setBackgroundResource(R.drawable.btn_white_no_border);
            // Removes the layout's existing promotion entries before adding the single promotion
            // text view.
            binding.promotionList.removeAllViews();

            View promotionText = LayoutInflater.from(this).inflate(R.layout.promotion_text_layout, binding.promotionList, false);
            binding.promotionList.addView(promotionText);
            binding.purchaseWebView.setVisibility(View.GONE);
        }
        else if (TweakManager.getInstance().getInAppOffer() == 0) {
            binding.progressLayout.setVisibility(View.VISIBLE);

            // Authorizes with the user's email and stored API key, joined by a colon after the
            // ApiKey scheme.
            Ion.with(this)
            .load("POST", LtgApp.getInstance().getServerUrl() + "utilities/generate-token")
            .setHeader("Authorization", "ApiKey " + User.singleton.get().email.getValue() + ":" + LocalStorage.getInstance().get("user_api_key"))
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    // On a failed call the spinner is hidden, the error is logged and the screen
                    // is rebuilt as offer 1.
                    if (e != null) {
                        binding.progressLayout.setVisibility(View.GONE);

                        Fabric.getLogger().e("PrepApp", "Generating purchase token failed", e);
                        loadContentView(1);
                    } else {
                        binding.purchaseWebView.setVisibility(View.VISIBLE);
                        binding.purchaseWebView.getSettings().setJavaScriptEnabled(true);

                        binding.purchaseWebView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                super.onLoadResource(view, url);

                                // Any loaded resource whose URL contains purchase-success counts
                                // as success; the spinner stays up until the user record is
                                // refreshed, and only then are analytics sent and the activity
                                // closed.
                                if (url.contains("purchase-success")) {
                                    binding.progressLayout.setVisibility(View.VISIBLE);

                                    User.singleton.updateWithStripe(new Runnable() {
                                        @Override
                                        public void run() {
                                            completePurchaseEvent();
                                            BillingActivity.this.finish();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // Hides the spinner that was shown before the token request, once
                                // a page finishes loading.
                                binding.progressLayout.setVisibility(View.GONE);
                            }
                        });

                        String token = result.getResult().get("token").getAsString();
                        // The %1$S conversion upper-cases test_name in the host name, and the
                        // token is appended to the query string as is.
                        String webUrl = String.format("https://%1$S.prepapp.example/plans-and-pricing?token=", getString(R.string.test_name));

                        binding.purchaseWebView.loadUrl(webUrl + token);
                    }
                }
            });
        }
        else if (TweakManager.getInstance().getInAppOffer() == 2) {
            // Sets showingProgressView along with the spinner, so billing responses don't hide it
            // while the plans load.
            binding.packagesLayout.setVisibility(View.VISIBLE);
            binding.progressLayout.setVisibility(View.VISIBLE);
            showingProgressView = true;

            binding.packagesTitle.setText(getString(R.string.packages_title, getString(R.string.test_name)));

            Ion.with(this)
            .load(LtgApp.getInstance().getServerUrl().replace("v1", "v2") + "plan")
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    if (e != null) {
                        binding.progressLayout.setVisibility(View.GONE);
                        showingProgressView = false;

                        Fabric.getLogger().e("PrepApp", "Generating plans", e);
                        loadContentView(1);
                    }
                    else {
                        List<PackageOffer> packages = new ArrayList<PackageOffer>();

                        JsonArray plans = result.getResult().getAsJsonArray("results");

                        for (int i = 0; i < plans.size(); i++) {
                            // The plan id is lower-cased before it is looked up among the store
                            // products.
                            String planId = plans.get(i).getAsJsonObject().get("id").getAsString().toLowerCase();
                            JsonElement metaDataJsonObj = plans.get(i).getAsJsonObject().get("metadata");

                            SkuDetails details = BillingManager.getInstance().getProductDetails(planId);

                            // Skips the plan whose id is mobile (for example MOBILE after
                            // lower-casing) and any plan with no store details.
                            if (!planId.equals("mobile") && details != null) {
                                String productId = details.productId;
                                String price = details.priceText;
                                // Keeps the store title only up to the first opening parenthesis,
                                // so "Pro Plan (Prep)" becomes "Pro Plan " with its trailing
                                // space.
                                String title = details.title.split("\\(")[0];
                                String description = details.description;

                                // Passes null as the third argument and casts the plan's metadata
                                // element to a JsonObject.
                                packages.add(new PackageOffer(price, title, null, description, productId, (JsonObject)metaDataJsonObj));
                            }
                        }

                        // Fills the list first, then clears the flag and hides the spinner.
                        binding.packages.setPackages(packages);
                        showingProgressView = false;
                        binding.progressLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void purchase(View view) {
        // Marked true before the store flow starts; finish, or an error in onBillingResponse,
        // resets it to false.
        LocalStorage.getInstance().set("purchase_flow_started", true);
        if (binding != null) {
            binding.progressLayout.setVisibility(View.VISIBLE);
        }

        BillingManager.getInstance().purchase(this, BillingManager.ProductId.MOBILE_PACKAGE.toString());
        new AnalyticsEvent("Purchase Clicks").set("Source", BillingManager.getInstance().getPurchaseSource()).send();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager gets the result first; the activity's own handling runs only for results
        // it does not handle.
        boolean handled = BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        LocalStorage.getInstance().set("purchase_flow_started", false);
        // Every exit through finish reports RESULT_OK, whether or not a purchase took place.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onBillingResponse(BillingManager.BillingResponse response) {
        // Leaves the spinner showing while the offer 2 plan list is still loading.
        if (binding != null && !showingProgressView) {
            binding.progressLayout.setVisibility(View.GONE);
        }

        if (response.error != null) {
            Log.e("PrepApp", response.error.getMessage());

            // Only an error message containing InvalidToken opens the contact dialog; other errors
            // are only logged.
            if (response.error.getMessage().contains("InvalidToken")) {
                new AlertDialog.Builder(BillingActivity.this)
                    .setTitle(R.string.billing_invalid_token_title)
                    .setMessage(getString(R.string.billing_invalid_token))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.contact_us_cta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            contactSupport(response.accessToken);
                        }
                    })
                    .show();
            }

            // After any error the flag is cleared and the activity stays open so the user can try
            // again.
            LocalStorage.getInstance().set("purchase_flow_started", false);
        }
        else {
            // Sends the completion analytics before finish, which clears the flag and closes the
            // screen.
            completePurchaseEvent();
            finish();
        }
    }

    private void completePurchaseEvent() {
        // This event has an empty name and is never sent; it is used only to set the Premium
        // profile attribute to the purchase source.
        new AnalyticsEvent("").setProfileAttribute("Premium", BillingManager.getInstance().getPurchaseSource().toString());
        new AnalyticsEvent("Purchase Complete")
                .set("Source", BillingManager.getInstance().getPurchaseSource().toString())
                .set("Plan", BillingManager.getInstance().getProductName())
                .send();
    }

    private void contactSupport(String accessToken) {
        HashMap<String, String> contactUsExtra = new HashMap<>();
        // The access token from the failed response goes into the support request's extras with
        // the product id.
        contactUsExtra.put("Access Token", accessToken);
        contactUsExtra.put("Product ID", BillingManager.ProductId.MOBILE_PACKAGE.toString());

        ContactUsDialog.ContactUsDetails contactUsDetails = new ContactUsDialog.ContactUsDetails(
                getResources().getString(R.string.contact_us_cta),
                R.drawable.ic_flag,
                getResources().getString(R.string.contact_us_cta),
                getResources().getString(R.string.contact_us_cta),
                getString(R.string.contact_email_back_body, User.singleton.get().first_name.getValue()),
                contactUsExtra
        );

        ContactUsDialog.newInstance(contactUsDetails).show(getSupportFragmentManager(), "contact us");
    }

    @Override
    protected void checkPremium() {
        // don't call super
    }
}
