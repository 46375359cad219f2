/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's
 * com.android.vending.billing.InAppBillingService), which can't be had here. The billing library
 * (com.anjlab.android.iab.v3) talks to it through IInAppBillingService as it would to the Play
 * Store. It knows a small catalogue and answers unpaid: every purchase is refused. It has no
 * setter: only test code sets its private field paid (LtgTestCase.setStorePaid); then a purchase
 * goes through, answered as the store's purchase screen answers, and signed with the key whose
 * public half is the app's billing_license_key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /** The store's signing key (PKCS#8, base64); the app holds its public half. */
    private static final String SIGNING_KEY = ""
            + "MIIEiQQFOOKPCykreaoJ9a6WJFPWDASTYHjqidGgImZUSzJGBPIE0L/GMxFUVAJfW12BFU6GE4qh1EyoKfMEhoR2VMgc4NQG"
            + "MXNCYFgv9nqCmln1kauZ+MlPmQ08z7sv79QDWscjs8nJIg9ExkHjljGkcwjo4d6acjlRqBubNvUs761kfyrDrzbW1QZZ9DiH"
            + "Y2g/bGa7D4TioB9jaJFa6taYcYFBNWHRIbdem6A4Qedu52QDmk7TsRlD8vFVrJoEtJQhRVfhU0+Ewt4FP8VJPouRh8Xm8PSX"
            + "+DFYyLEy87qVZcvFg53xUo3xCi9dNrDD0LBmup53sG3OtOgWOrfyV8Twb59Kopwb6LiEgmHFPOoABRcMIYJQt+JRhJJGlpSJ"
            + "3/iypv0tLaHZULKOhpQCBnLva6VifRuFUPvNy3+VkrokP6zPvydfup4F0/s1IpoIK6DKeZDP1sCy2NtcnbYmdnTa3htQE1HR"
            + "9nVJQND2hx3GAAEWK/4DZtMfz4SUx4nhix4IgVuKnel7DWND6Xh8Jg5bWNC7YD16K4aaOijkAqxaXFUfF03Je4Bm0+5krghU"
            + "hU9lNG/LJvNsINBsERCv3yX5OHoYfIZ1EBmZOkiP2ETOfyfh9zYcV7iL+8e0RYMIO6Ga3MLHGHHWVVG6foNVMFXI1gEorQdx"
            + "pHHE/gwOZOKxC16MqbEoFfqea1ntjkK3KgaCRaBO3wkpg0FxYh4RaPggx9Mz3V18NAzm1Y7NuVJMwJIufFpUjeiACj2p60K7"
            + "/mw2Yi6na8e7G95WWX4BsyyKlrG2qyJ74zDjfRcjpkKvyWCDsQYi0uzxfslQq+fXnc7tLnotxAstcMw9lWCdGvFBiH4+x9SO"
            + "SnKASgsjFWCavclS/YnIuwQ3+Kah96v2SPn+jLC+xyyAqnslXKk6RgaSXrHAfLDN6qY9Gcp19b2WnO+V/d17yYmwFD1Ra8Yk"
            + "Lzzm0oXShPK47kjcF45LKtzo7Kb/dKx/4b/mQKbGP1Y36g9KcjC1319fPVq0n6LNMYwWolXRPf95f4g7K9nZVPySAhOYkEqB"
            + "oZZqjUxY2SV0hWsrcixN7ekJFLryM9L9Wy7UJuiXVFQQaCAaBA90ZSe2NfI5w4Qn5aSS8SuOJv/ZEJZ3KLdteHwsZmrAvRhJ"
            + "xzcCayjR1zMtFDCESSUatZUU7z92w098BeqTSW3pYscqb92WiWm1p0kAtMIyniRdJKBFhe5a5QswILx/wUmn5yR7N/EcIwca"
            + "wX2bzpxmRG/QtTOeLfcXp4BbTxOSVOT7FodTIWoGgG6651lyKbhzroGW3BqD4QiDDAiPGpIrOcwF1bH/UVh6ks1gtav32kiT"
            + "AWGBaPJQhftdjBsS98VTxKptg6zXPU4G3oqoMVmywUua/j1CSKyI0Hh5+52NMkFz++BJGOQW91oPiYm2uQ+5HME7DR9A+Ux8"
            + "vrDMdT0QPzESos2/3zTKfZ1NGkmtSpbISwBvDpCIdirNGrV9rHj7U0bIOhaEtnXOjVMmWxvTCIlN6HA9wuyfvTGFIey4Ykiw"
            + "d3TGxYC4bcclG7owv5NmLpynnF3c1ZQatXPSzAjhJVFM1cdlbA/CrdN11RM/eWfI6E0Vxqi8NyAN5J7Bgfh4UC7=";

    /** Whether the account can pay, so that purchases go through: set by test code alone. */
    private static boolean paid;

    private final Context context;
    /** product id -> {title, description, price text, price in micros} */
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();
    /** product id -> {purchase data, signature} of what this account owns */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private InAppBillingService(Context context) {
        this.context = context;
        String app = " (" + context.getApplicationInfo().loadLabel(context.getPackageManager()) + ")";
        catalogue.put("mobile", new String[]{"Premium" + app, "Full access on this device", "$19.99", "19990000"});
        catalogue.put("premium_monthly", new String[]{"Premium Monthly" + app, "Full access for a month", "$9.99", "9990000"});
        catalogue.put("premium_yearly", new String[]{"Premium Yearly" + app, "Full access for a year", "$59.99", "59990000"});
    }

    /**
     * A context whose binding to the Play Store's billing service reaches this stand-in (the
     * library binds through the application context, so that is this context too).
     */
    public static Context bindingContext(final Context base) {
        return new ContextWrapper(base) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public boolean bindService(Intent service, final ServiceConnection connection, int flags) {
                if (!BIND_ACTION.equals(service.getAction())) {
                    return super.bindService(service, connection, flags);
                }
                final InAppBillingService store = new InAppBillingService(getBaseContext());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        connection.onServiceConnected(new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
                    }
                });
                return true;
            }
        };
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is answered with OK; "subs" gets billing unavailable, whereas the Play
        // billing service reports subscriptions as supported where the device and account allow
        // them.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            String[] product = catalogue.get(id);
            if (product == null || !"inapp".equals(type)) continue;
            details.add(json("productId", id, "type", type, "title", product[0], "description", product[1],
                    "price", product[2], "price_amount_micros", Long.parseLong(product[3]), "price_currency_code", "USD"));
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // This stub records the item as owned as soon as the buy intent is requested, before the
        // intent is ever launched. The Play service records a purchase only after the user
        // completes its purchase screen.
        if (!catalogue.containsKey(sku) || !"inapp".equals(type)) return response(RESULT_ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(RESULT_ITEM_ALREADY_OWNED);
        // unpaid: the account can't pay, so the store refuses the purchase
        if (!paid) return response(RESULT_BILLING_UNAVAILABLE);

        String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                "purchaseToken", UUID.randomUUID().toString());
        String signature = sign(data);
        owned.put(sku, new String[]{data, signature});
        // what the store's purchase screen answers once the user confirms
        Intent answer = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        Bundle reply = response(RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            // The continuation token is ignored and none is returned, so every owned item comes
            // back in one reply.
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                items.add(purchase.getKey());
                data.add(purchase.getValue()[0]);
                signatures.add(purchase.getValue()[1]);
            }
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Consuming always fails here, so an item stays owned; the Play service removes a consumed
        // purchase and answers OK.
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // The replace, extra-parameter and history calls answer billing unavailable whatever they
        // are given, where the Play service carries them out.
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(SIGNING_KEY, Base64.DEFAULT))));
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Can't sign a purchase", e);
        }
    }
}
