/*
 * The app's start, with Robolectric as the Android host: `mvn -q test -Dtest=StartExample`.
 * It does only the host's part (a device keystore, an installed WebView, the launcher intent),
 * launches MainActivity and prints what came up.
 */
package ir.obdatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import ir.obdatec.capacitor.MainActivity;
import ir.obdatec.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** What the Android host does before and while it launches the app. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        AndroidKeyStoreStandIn.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        intent.setClassName("ir.obdatec.capacitor", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent()).get();
        WebView webView = activity.getBridgeWebView();
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("ObdatecAndroid attached: "
                + (shadowOf(webView).getJavascriptInterface("ObdatecAndroid") != null));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " importance " + channel.getImportance());
        }
        System.out.println("Requested orientation: " + activity.getRequestedOrientation());
        System.out.println("Permissions asked for: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
