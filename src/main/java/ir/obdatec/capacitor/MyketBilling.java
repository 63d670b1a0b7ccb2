/*
 * Connects a web page in the app's WebView to the Myket in-app billing client. Purchase and
 * consume requests run on the UI thread, start the helper's setup on first use, and send each
 * outcome back as a JSON object to window.__obdatecMyketResult. ensureSetup creates the helper
 * once. Calls that arrive while setup is still running are queued in waitingForSetup and run again
 * from the setup-finished callback, which then sets the queue to null. resolveInstallSource
 * separately reports which store installed the app, and dispose releases the helper and resets the
 * setup state so the next call sets up again.
 */
package ir.obdatec.capacitor;

import android.app.Activity;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Purchase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Myket in-app billing helper and reports results to the Obdatec WebView.
 */
public final class MyketBilling {
    private static final String TAG = "ObdatecMyket";

    /** Installer package name of the Myket store. */
    public static final String INSTALLER_MYKET = "ir.mservices.market";

    private final Activity activity;
    private final String publicKey;
    /**
     * Created by ensureSetup and set back to null by dispose; it stays null while the public key
     * is empty.
     */
    private IabHelper helper;
    /**
     * Makes ensureSetup return early after its first run; only dispose clears it.
     */
    private boolean setupStarted = false;
    /**
     * True only when the setup callback reported success.
     */
    private boolean setupDone = false;
    private String pendingPayload;
    /**
     * When set, deliverError adds it as "sku" to each purchase error it reports.
     */
    private String pendingSku;
    private String pendingRequestId;
    /** Calls made while the helper's setup runs; they go on once it has finished. */
    private List<Runnable> waitingForSetup;

    public MyketBilling(Activity activity, String publicKey) {
        this.activity = activity;
        // A null or blank key becomes empty, which turns ensureSetup into a no-op and makes
        // purchase fail at once.
        this.publicKey = publicKey == null ? "" : publicKey.trim();
    }

    /**
     * Returns "myket" when the recorded installer is the store package, "other" for any other
     * non-empty installer, and "unknown" when no installer is recorded or the lookup throws.
     */
    public static String resolveInstallSource(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String installer = null;
            // On API 30 and newer, InstallSourceInfo is queried; if its installing package is
            // empty, the initiating package is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(activity.getPackageName());
                if (info != null) {
                    installer = info.getInstallingPackageName();
                    if (installer == null || installer.isEmpty()) {
                        installer = info.getInitiatingPackageName();
                    }
                }
            } else {
                installer = pm.getInstallerPackageName(activity.getPackageName());
            }
            if (installer != null && INSTALLER_MYKET.equals(installer)) {
                return "myket";
            }
            // For example, null or "" gives "unknown", and any package other than the store's
            // gives "other".
            return installer == null || installer.isEmpty() ? "unknown" : "other";
        } catch (Exception e) {
            Log.w(TAG, "install source lookup failed", e);
            return "unknown";
        }
    }

    /**
     * Synchronized so only the first caller with a key creates the helper. The queue is created
     * before startSetup so that calls arriving before the callback can be held.
     */
    public synchronized void ensureSetup() {
        if (setupStarted || publicKey.isEmpty()) return;
        setupStarted = true;
        waitingForSetup = new ArrayList<>();
        helper = new IabHelper(activity, publicKey);
        helper.enableDebugLogging(false);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is logged only, and the queued calls below still run.
                setupDone = result != null && result.isSuccess();
                if (!setupDone) {
                    Log.w(TAG, "Myket setup failed: " + (result == null ? "null" : result.getMessage()));
                }
                List<Runnable> waiting = waitingForSetup;
                // The queue is cleared before the calls run, so each rerun finds it null and
                // continues past its queue check instead of queuing itself again.
                waitingForSetup = null;
                if (waiting != null) {
                    for (Runnable call : waiting) call.run();
                }
            }
        });
    }

    /**
     * Records the request, then on the UI thread makes sure setup has started. It queues itself if
     * setup is pending, and otherwise launches the purchase flow. Every path ends in
     * deliverSuccess or deliverError with the same requestId.
     */
    public void purchase(String sku, String developerPayload, String requestId) {
        pendingRequestId = requestId;
        pendingSku = sku;
        pendingPayload = developerPayload == null ? "" : developerPayload;
        final String payload = pendingPayload;
        // The key is checked here because with an empty key ensureSetup creates no helper.
        if (publicKey.isEmpty()) {
            deliverError(requestId, "کلید عمومی مایکت تنظیم نشده است");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureSetup();
                if (helper == null) {
                    deliverError(requestId, "سرویس خرید مایکت در دسترس نیست");
                    return;
                }
                // Setup is still running, so this same Runnable is queued and runs again from the
                // setup callback.
                if (waitingForSetup != null) {
                    waitingForSetup.add(this);
                    return;
                }
                try {
                    helper.launchPurchaseFlow(
                            activity,
                            sku,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                    // Checked in order: a missing result, then a failed result
                                    // using the helper's message, then a missing purchase. Only a
                                    // successful result with a purchase reaches deliverSuccess.
                                    if (result == null) {
                                        deliverError(requestId, "نتیجه خرید مایکت نامعتبر است");
                                        return;
                                    }
                                    if (result.isFailure()) {
                                        deliverError(requestId, result.getMessage());
                                        return;
                                    }
                                    if (purchase == null) {
                                        deliverError(requestId, "اطلاعات خرید مایکت دریافت نشد");
                                        return;
                                    }
                                    deliverSuccess(requestId, purchase);
                                }
                            },
                            payload
                    );
                } catch (Exception e) {
                    Log.e(TAG, "launchPurchaseFlow failed", e);
                    // An exception without a message is reported with a fixed fallback text.
                    deliverError(requestId, e.getMessage() == null ? "خطا در شروع خرید مایکت" : e.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds an "inapp" Purchase from the raw purchase JSON and signature, for example those
     * sent to the page by deliverSuccess. It then consumes it after the same setup and queue steps
     * as purchase.
     */
    public void consume(String purchaseData, String signature, String requestId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureSetup();
                if (helper == null) {
                    deliverConsumeResult(requestId, false, "سرویس خرید مایکت در دسترس نیست");
                    return;
                }
                if (waitingForSetup != null) {
                    waitingForSetup.add(this);
                    return;
                }
                try {
                    Purchase purchase = new Purchase("inapp", purchaseData, signature);
                    helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            boolean ok = result != null && result.isSuccess();
                            // On success the message is "consumed". On failure it is the helper's
                            // message, or "consume_failed" when there is no result.
                            deliverConsumeResult(requestId, ok, ok ? "consumed" : (result == null ? "consume_failed" : result.getMessage()));
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "consume failed", e);
                    deliverConsumeResult(requestId, false, e.getMessage() == null ? "خطا در مصرف خرید مایکت" : e.getMessage());
                }
            }
        });
    }

    /**
     * Helper errors are ignored during disposal. The setup fields are reset so a later ensureSetup
     * creates a new helper, while the pending purchase fields are kept.
     */
    public void dispose() {
        if (helper != null) {
            try {
                helper.dispose();
            } catch (Exception ignored) {
            }
            helper = null;
        }
        setupStarted = false;
        setupDone = false;
        waitingForSetup = null;
    }

    /**
     * If building the JSON throws, the request is reported through deliverError instead.
     */
    private void deliverSuccess(String requestId, Purchase purchase) {
        try {
            JSONObject out = new JSONObject();
            out.put("type", "purchase");
            out.put("ok", true);
            out.put("requestId", requestId);
            out.put("sku", purchase.getSku());
            out.put("tokenId", purchase.getToken());
            out.put("purchaseData", purchase.getOriginalJson());
            out.put("signature", purchase.getSignature());
            out.put("orderId", purchase.getOrderId());
            out.put("developerPayload", purchase.getDeveloperPayload());
            notifyJs(out);
        } catch (Exception e) {
            deliverError(requestId, "خطا در ساخت پاسخ خرید مایکت");
        }
    }

    /**
     * A null requestId is sent as "" and a null message as a fixed fallback text. Failures while
     * building or sending are ignored.
     */
    private void deliverError(String requestId, String message) {
        try {
            JSONObject out = new JSONObject();
            out.put("type", "purchase");
            out.put("ok", false);
            out.put("requestId", requestId == null ? "" : requestId);
            out.put("message", message == null ? "خطای ناشناخته مایکت" : message);
            if (pendingSku != null) {
                out.put("sku", pendingSku);
            }
            notifyJs(out);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses type "consume" so the page can tell these replies apart from purchase replies, which
     * both have the same result handler.
     */
    private void deliverConsumeResult(String requestId, boolean ok, String message) {
        try {
            JSONObject out = new JSONObject();
            out.put("type", "consume");
            out.put("ok", ok);
            out.put("requestId", requestId == null ? "" : requestId);
            out.put("message", message == null ? "" : message);
            notifyJs(out);
        } catch (Exception ignored) {
        }
    }

    private void notifyJs(final JSONObject payload) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only MainActivity provides the bridge WebView; for any other activity the result
                // is logged and dropped.
                WebView webView = activity instanceof MainActivity
                        ? ((MainActivity) activity).getBridgeWebView()
                        : null;
                if (webView == null) {
                    Log.w(TAG, "WebView not ready for Myket result");
                    return;
                }
                // The JSON is embedded directly as a JavaScript object literal. The call does
                // nothing if window.__obdatecMyketResult is not defined, and errors thrown by the
                // handler are swallowed.
                String js = "(function(){try{if(window.__obdatecMyketResult){window.__obdatecMyketResult("
                        + payload.toString() + ");}}catch(e){}})();";
                webView.evaluateJavascript(js, null);
            }
        });
    }
}
