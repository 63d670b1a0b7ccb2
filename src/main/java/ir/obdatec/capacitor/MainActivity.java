/*
 * Hosts the Capacitor WebView app and adds native behaviour around it: edge-to-edge layout with
 * the WebView padded by the system bar insets, a JavaScript interface for services, credentials,
 * notifications and billing, and page-driven back handling. WebView lookup goes through
 * resolveWebView, which may return null early in the lifecycle, so padding retries on a timer
 * while bridge attachment and chat delivery retry from onResume. A friend id arriving in a launch
 * or new intent is held in pendingOpenFriendId until the page confirms it opened that chat. The
 * static foreground flag is kept in step with onResume and onPause.
 */
package ir.obdatec.capacitor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;

public class MainActivity extends BridgeActivity {

    /**
     * Request code for the notification permission prompt; this class has no result handler, so
     * the user's answer is not observed here.
     */
    private static final int REQ_POST_NOTIFICATIONS = 4101;

    /** Locks the activity to portrait. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the orientation request is in place before the bridge
        // builds its views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onCreate(savedInstanceState);
        // Created after super.onCreate and released in onDestroy; the bridge's billing methods
        // become no-ops once it is null.
        myketBilling = new MyketBilling(this, getString(R.string.myket_iap_public_key));
        myketBilling.ensureSetup();
        ensureSystemBarsVisible();
        MessageListenService.ensureChannels(this);
        captureFriendIdFromIntent(getIntent());
        // May find no WebView yet; the exitBridgeAttached flag lets onResume attach it later, and
        // only once.
        attachExitBridge();
        maybeRequestNotificationPermission();
    }

    private boolean exitBridgeAttached = false;
    private MyketBilling myketBilling;
    /**
     * Friend id from a notification intent still waiting to be handed to the page; null once the
     * page has taken it.
     */
    private String pendingOpenFriendId = null;
    /**
     * Static and volatile so threads other than the main one see the latest value set by onResume
     * or onPause without locking.
     */
    public static volatile boolean isAppInForeground = false;

    @Override
    public void onDestroy() {
        if (myketBilling != null) {
            myketBilling.dispose();
            // Nulled so bridge calls that arrive after destruction hit the null checks in
            // purchaseMyketProduct and consumeMyketPurchase.
            myketBilling = null;
        }
        super.onDestroy();
    }

    public WebView getBridgeWebView() {
        return resolveWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isAppInForeground = true;
        ensureSystemBarsVisible();
        attachExitBridge();
        // Runs after attachExitBridge, so a chat id caught in onCreate is delivered once the
        // WebView exists.
        deliverPendingFriendOpen();
    }

    @Override
    public void onPause() {
        isAppInForeground = false;
        super.onPause();
    }

    private void ensureSystemBarsVisible() {
        // Lets content draw under the status and navigation bars; the WebView padding set below
        // keeps page content clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decor);
        if (insetsController != null) {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        }
        // Clears any legacy full-screen or immersive flags that could hide the bars despite the
        // controller call above.
        decor.setSystemUiVisibility(0);
        applyWebViewSystemBarPadding();
    }

    private void applyWebViewSystemBarPadding() {
        applyWebViewSystemBarPadding(0);
    }

    /**
     * Waits for the WebView by retrying every 50 ms; attempts 1 to 30 are scheduled, so it gives
     * up after about 1.5 s.
     */
    private void applyWebViewSystemBarPadding(final int attempt) {
        final WebView webView = resolveWebView();
        if (webView == null) {
            if (attempt >= 30) {
                return;
            }
            getWindow().getDecorView().postDelayed(() -> applyWebViewSystemBarPadding(attempt + 1), 50);
            return;
        }

        // Pads the WebView by the system bar insets, e.g. a 24 px status bar and 48 px navigation
        // bar give top padding 24 and bottom padding 48; returning CONSUMED stops the insets
        // reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces a fresh insets pass so the padding applies now rather than on the next layout
        // change.
        ViewCompat.requestApplyInsets(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent for any later reader.
        setIntent(intent);
        captureFriendIdFromIntent(intent);
        deliverPendingFriendOpen();
    }

    private void captureFriendIdFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String id = intent.getStringExtra(MessageListenService.EXTRA_FRIEND_ID);
        if (id != null && !id.isEmpty()) {
            pendingOpenFriendId = id;
            // Removing the extra means a later read of the same intent, as after recreation from
            // getIntent, does not reopen the chat.
            intent.removeExtra(MessageListenService.EXTRA_FRIEND_ID);
        }
    }

    private void deliverPendingFriendOpen() {
        if (pendingOpenFriendId == null || pendingOpenFriendId.isEmpty()) {
            return;
        }
        final String friendId = pendingOpenFriendId;
        WebView webView = resolveWebView();
        if (webView == null) {
            return;
        }
        // The id is taken while the page runs it, so the onResume that follows onNewIntent does
        // not open the same chat again.
        pendingOpenFriendId = null;
        // Backslashes are escaped first, then single quotes, so the id stays inside the
        // single-quoted JavaScript literal, e.g. a'b becomes a\'b.
        String jsId = friendId.replace("\\", "\\\\").replace("'", "\\'");
        String script =
                "(function(){try{if(window.__obdatecOpenDirectChat){window.__obdatecOpenDirectChat('"
                        + jsId
                        + "');return true;}return false;}catch(e){return false;}})();";
        // The script's return value reaches the callback as a JSON string, so a successful call
        // arrives as "true".
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The id is put back unless the page handler exists and ran, so the next onResume
                // or new intent retries delivery.
                if (!"true".equalsIgnoreCase(value) && pendingOpenFriendId == null) {
                    // The null check keeps a newer id captured while the script ran from being
                    // replaced by this older one.
                    pendingOpenFriendId = friendId;
                }
            }
        });
    }

    /**
     * Runtime notification permission only exists from Android 13, so older versions and
     * already-granted cases return without prompting.
     */
    private void maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQ_POST_NOTIFICATIONS
        );
    }

    /**
     * Asks the system to exempt this package from battery optimisation; if that request cannot
     * start, it opens the general settings list, and if that also fails it does nothing.
     */
    private void requestIgnoreBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A null PowerManager is treated as not exempt, so the request is still shown.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored2) {
            }
        }
    }

    private void attachExitBridge() {
        if (exitBridgeAttached) {
            return;
        }
        final WebView webView = resolveWebView();
        if (webView == null) {
            return;
        }

        // JavascriptInterface methods are called on a WebView background thread, so work that
        // touches the activity or services is posted to the UI thread, while value-returning,
        // storage and billing calls run on the calling thread.
        Object bridge = new Object() {
            @JavascriptInterface
            public void exitApp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent stopService = new Intent(MainActivity.this, MessageListenService.class);
                        stopService(stopService);
                        // Credentials are wiped before finishing, so a later launch starts without
                        // a stored token.
                        CompanionCredentials.clear(MainActivity.this);
                        finishAffinity();
                    }
                });
            }

            @JavascriptInterface
            public void startMessageService() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The service is started only when a non-empty token is stored; otherwise
                        // the call does nothing.
                        if (!CompanionCredentials.hasToken(MainActivity.this)) {
                            return;
                        }
                        MessageListenService.ensureChannels(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, MessageListenService.class);
                        // ContextCompat uses startForegroundService on Android 8 and later and
                        // plain startService before that.
                        ContextCompat.startForegroundService(MainActivity.this, intent);
                    }
                });
            }

            @JavascriptInterface
            public void stopMessageService() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, MessageListenService.class);
                        stopService(intent);
                    }
                });
            }

            @JavascriptInterface
            public void showMessageNotification(String title, String body, String conversationKey) {
                MessageListenService.showMessageNotification(
                        getApplicationContext(),
                        title,
                        body,
                        conversationKey
                );
            }

            @JavascriptInterface
            public void requestNotificationPermission() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        maybeRequestNotificationPermission();
                    }
                });
            }

            @JavascriptInterface
            public String getCompanionPublicKeyJwk() {
                try {
                    return PopSigner.getPublicKeyJwkJson();
                } catch (Exception e) {
                    // An empty string tells the page that no public key could be produced.
                    return "";
                }
            }

            @JavascriptInterface
            public void setCompanionToken(String token, String apiUrl, String socketUrl, String userId) {
                try {
                    // Any save failure is swallowed, so the page gets no sign that the token was
                    // not stored.
                    CompanionCredentials.save(
                            getApplicationContext(),
                            token,
                            apiUrl,
                            socketUrl,
                            userId
                    );
                } catch (Exception ignored) {
                }
            }

            @JavascriptInterface
            public void clearCompanionToken() {
                // Credentials are cleared on the calling thread at once; only stopping the service
                // waits for the UI thread.
                CompanionCredentials.clear(getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent stopSvc = new Intent(MainActivity.this, MessageListenService.class);
                        stopService(stopSvc);
                    }
                });
            }

            @JavascriptInterface
            public void requestIgnoreBatteryOptimizations() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.requestIgnoreBatteryOptimizations();
                    }
                });
            }

            @JavascriptInterface
            public String getInstallSource() {
                // Returned on the WebView thread directly, since nothing here touches the
                // activity's views.
                return MyketBilling.resolveInstallSource(MainActivity.this);
            }

            @JavascriptInterface
            public void purchaseMyketProduct(String orderNumber, String skuId, String successCallback) {
                if (myketBilling == null) {
                    return;
                }
                myketBilling.purchase(skuId, orderNumber, successCallback);
            }

            @JavascriptInterface
            public void consumeMyketPurchase(String purchaseId, String purchaseToken, String errorCallback) {
                if (myketBilling == null) {
                    return;
                }
                myketBilling.consume(purchaseId, purchaseToken, errorCallback);
            }
        };
        // Objects added this way become visible to page scripts after the next page load, not on
        // the page already running.
        webView.addJavascriptInterface(bridge, "ObdatecAndroid");
        exitBridgeAttached = true;
    }

    /**
     * Asks the Capacitor bridge first; if it has no WebView or throws, reads the BridgeActivity
     * fields bridgeWebView then webView by reflection and returns the first non-null one that is a
     * WebView, else null.
     */
    private WebView resolveWebView() {
        try {
            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                return bridge.getWebView();
            }
        } catch (RuntimeException ignored) {
        }
        // Fall back to the first non-null WebView field of BridgeActivity.
        Object value = null;
        try {
            for (String fieldName : new String[]{"bridgeWebView", "webView"}) {
                try {
                    Field field = BridgeActivity.class.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    value = field.get(this);
                    if (value != null) {
                        break;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // Any other reflective failure, such as denied access, ends the lookup with no
            // WebView.
            return null;
        }
        if (value instanceof WebView) {
            return (WebView) value;
        }
        return null;
    }

    /**
     * Back handling runs in order: the page's back handler, then WebView history, then the page's
     * exit dialog, then the default back action; each later step runs only when the one before did
     * not report "true".
     */
    @Override
    public void onBackPressed() {
        final WebView webView = resolveWebView();
        if (webView == null) {
            super.onBackPressed();
            return;
        }

        webView.evaluateJavascript(
                "(function(){try{return !!(window.__obdatecBackHandler && window.__obdatecBackHandler());}catch(e){return false;}})();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if ("true".equalsIgnoreCase(value)) {
                            return;
                        }
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                        webView.evaluateJavascript(
                                "(function(){try{return !!(window.__obdatecShowExitDialog && window.__obdatecShowExitDialog());}catch(e){return false;}})();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String handled) {
                                        if (!"true".equalsIgnoreCase(handled)) {
                                            // MainActivity.super is needed to reach the activity's
                                            // default back behaviour from inside the anonymous
                                            // callback.
                                            MainActivity.super.onBackPressed();
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }
}
