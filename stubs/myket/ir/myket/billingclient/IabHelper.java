/*
 * Stand-in for Myket's in-app billing client, which no registry here serves. The store itself is
 * a billing service and is not rebuilt: this plain stand-in has only the members that
 * MyketBilling calls. Setup succeeds later on the main thread, as a bound store service answers,
 * and purchases and consumes are refused before it has. Every purchase is answered unpaid, and a
 * purchase can be consumed only if the stand-in sold it. Only test code may switch it to paid.
 */
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Purchase;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1012;

    /** Stays false in the app; a test alone may set it. */
    private static boolean paid = false;

    /** Purchases sold and not yet consumed; the store keeps them across helpers. */
    private static final Set<String> soldTokens = new HashSet<>();
    private boolean setupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    private void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up.");
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws Exception {
        checkSetupDone();
        if (!paid) {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
            return;
        }
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        json.put("orderId", "order-" + UUID.randomUUID());
        json.put("packageName", activity.getPackageName());
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("developerPayload", JSONObject.wrap(extraData));
        json.put("purchaseToken", token);
        soldTokens.add(token);
        // The store's signature can't be made here: the stand-in's purchases are unsigned.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                new Purchase("inapp", json.toString(), ""));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone();
        boolean sold = purchase.getToken() != null && soldTokens.remove(purchase.getToken());
        listener.onConsumeFinished(purchase, sold
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase: " + purchase.getSku()));
    }

    public void dispose() {
        setupDone = false;
    }
}
