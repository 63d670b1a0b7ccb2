/*
 * Base class for the app tests. launch() starts MainActivity through StartExample and stores the
 * controller, the activity, its bridge WebView and the object attached as the ObdatecAndroid
 * JavaScript interface, so launch must run before call or lastScript.
 */
package ir.obdatec.capacitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import ir.obdatec.example.StartExample;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** Launches MainActivity as the host does, and plays the page that calls its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected Object bridge;

    protected void launch(Intent intent) {
        controller = StartExample.launch(intent);
        activity = controller.get();
        webView = activity.getBridgeWebView();
        bridge = shadowOf(webView).getJavascriptInterface("ObdatecAndroid");
    }

    protected void launch() {
        launch(StartExample.launcherIntent());
    }

    /** Calls a method of the ObdatecAndroid bridge, as the page does. */
    protected Object call(String name, Object... args) throws Exception {
        // Methods are matched by name only: for an overloaded name, the first one that getMethods
        // returns wins, and args must fit its parameters.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // An exception thrown inside the bridge method reaches the test wrapped in
                // InvocationTargetException.
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
