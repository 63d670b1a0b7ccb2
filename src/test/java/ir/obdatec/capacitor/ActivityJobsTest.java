/*
 * Drives MainActivity through its bridge and lifecycle the way the page and the system would, then
 * checks the results through Robolectric shadows: posted notifications and their tap intents,
 * scripts evaluated in the WebView, stopped services, permission requests, started settings
 * screens and install-source answers. Each test calls launch() first, so activity, webView and
 * bridge are set before any call(...) or lastScript(). The page's JavaScript replies are played by
 * feeding strings into the last evaluateJavascript callback, so the order of onReceiveValue calls
 * must follow the order in which the activity evaluates its scripts.
 */
package ir.obdatec.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;

import ir.obdatec.example.StartExample;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class ActivityJobsTest extends AppTest {

    @Test
    public void pageNotificationsOpenTheirChat() throws Exception {
        launch();
        call("showMessageNotification", "Sara", "hi", "u2");
        // A null title is expected to fall back to the generic title, while the tap intent still
        // carries the friend id u3.
        call("showMessageNotification", null, "yo", "u3");
        StatusBarNotification[] posted =
                activity.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(2, posted.length);
        for (StatusBarNotification each : posted) {
            Notification notification = each.getNotification();
            assertEquals(MessageListenService.CHANNEL_MESSAGES, notification.getChannelId());
            // The saved intent is what a tap would launch: it must target MainActivity and carry
            // friendId so that the chat can open.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            // Active notifications can come back in any order, so each one is matched by its
            // friendId rather than by its position.
            if ("u2".equals(open.getStringExtra("friendId"))) {
                assertEquals("Sara", title);
                assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
            } else {
                assertEquals("u3", open.getStringExtra("friendId"));
                assertEquals("پیام جدید", title);
            }
        }
    }

    @Test
    public void friendIdOpensTheChatUntilThePageAnswers() {
        // The id holds a quote and a backslash to test escaping: the Java value a'b\c must reach
        // the script as 'a\'b\\c', so that the JavaScript string literal stays intact.
        launch(StartExample.launcherIntent().putExtra("friendId", "a'b\\c"));
        assertTrue(lastScript().contains("window.__obdatecOpenDirectChat('a\\'b\\\\c')"));
        // The extra is removed once it is handed to the page, so a later resume cannot reopen the
        // chat from the same intent.
        assertFalse(activity.getIntent().hasExtra("friendId"));
        ValueCallback<String> first = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A "false" reply means the page did not open the chat, so the next resume evaluates the
        // script again with a new callback; after "true", later resumes evaluate nothing new.
        first.onReceiveValue("false");
        controller.pause().resume();
        ValueCallback<String> second = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        second.onReceiveValue("true");
        controller.pause().resume();
        assertSame(second, shadowOf(webView).getLastEvaluatedJavascriptCallback());

        // An empty friendId is ignored: no script runs, so the last callback is still the same
        // object.
        controller.newIntent(new Intent().putExtra("friendId", ""));
        assertSame(second, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        controller.newIntent(new Intent().putExtra("friendId", "u9"));
        assertTrue(lastScript().contains("window.__obdatecOpenDirectChat('u9')"));
    }

    @Test
    public void backAsksThePageThenHistoryThenTheExitDialog() {
        launch();
        // Back has up to three steps, and each waits for a page reply: the page's back handler,
        // then WebView history, then the exit dialog. The activity finishes only when every step
        // declines.
        activity.onBackPressed();
        assertTrue(lastScript().contains("__obdatecBackHandler"));
        // "true" from the back handler means the page used the back press, so history is left
        // alone.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // With no history left, a "false" from the back handler leads to the exit-dialog script,
        // and a "true" from that script keeps the activity open.
        assertTrue(lastScript().contains("__obdatecShowExitDialog"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The first "false" answers the back handler and the second answers the exit dialog, after
        // which the activity finishes.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStopsTheServiceClearsCredentialsAndFinishes() throws Exception {
        launch();
        // The URLs are empty because only the token matters here; the test checks that exit
        // removes it.
        call("setCompanionToken", "token-u1", "", "", "u1");
        call("exitApp");
        assertEquals(MessageListenService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(CompanionCredentials.hasToken(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAndBatteryRequestsStopOnceGranted() throws Exception {
        launch();
        // Launch already asks for POST_NOTIFICATIONS, so the bridge's own request is told apart by
        // object identity.
        PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
        call("requestNotificationPermission");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atLaunch, asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("requestNotificationPermission");
        // Once the permission is granted, a second call asks for nothing, which leaves the last
        // request unchanged.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Clearing first makes sure the next started activity comes from this call alone.
        shadowOf(activity).clearNextStartedActivities();
        call("requestIgnoreBatteryOptimizations");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:ir.obdatec.capacitor", settings.getDataString());
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("ir.obdatec.capacitor", true);
        call("requestIgnoreBatteryOptimizations");
        // When the app is already exempt, no settings screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installSourceNamesMyket() throws Exception {
        launch();
        // No installer recorded gives "unknown", MyketBilling.INSTALLER_MYKET gives "myket", and
        // any other installer package gives "other".
        assertEquals("unknown", call("getInstallSource"));
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo("ir.obdatec.capacitor", null, MyketBilling.INSTALLER_MYKET);
        assertEquals("myket", call("getInstallSource"));
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo("ir.obdatec.capacitor", null, "com.android.vending");
        assertEquals("other", call("getInstallSource"));
    }
}
