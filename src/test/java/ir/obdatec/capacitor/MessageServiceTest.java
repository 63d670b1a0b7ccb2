/*
 * Runs MessageListenService against a Node companion server script started for the test, and reads
 * the script's output lines as a log of what the service did: connect with its proof, fetch
 * friends, disconnect. A daemon pump thread puts the lines into a queue, and awaitLine takes them
 * in order, throwing away lines that do not match. Messages are brought in by POSTing to the
 * server as another user, and results are read from the notification manager. Private methods and
 * fields are reached by reflection.
 */
package ir.obdatec.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the service against the companion server stand-in, started on a free port when needed. */
public class MessageServiceTest extends AppTest {
    /**
     * The title that previews expect for blank message text.
     */
    private static final String GENERIC_TITLE = "پیام جدید";

    private Process server;
    /**
     * Filled by the pump thread and drained by awaitLine; a line that awaitLine skips is gone for
     * every later wait.
     */
    private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
    private String baseUrl;
    private Application app;

    @Before
    public void findApplication() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private void startServer() throws Exception {
        // Port argument 0 lets the script pick a free port; stderr is merged in, so error text
        // also reaches the queue.
        server = new ProcessBuilder("node", "stubs/companion-server.js", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (IOException closed) {
                // The server was stopped.
            }
        });
        // A daemon thread, so a readLine that is still blocked never keeps the JVM alive.
        pump.setDaemon(true);
        pump.start();
        // "listening " is ten characters, so substring(10) leaves just the port number.
        baseUrl = "http://127.0.0.1:" + awaitLine("listening ").substring(10);
    }

    @Test
    public void serviceConnectsFetchesFriendsReconnectsAndStops() throws Exception {
        ServiceController<MessageListenService> service = startService();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MessageListenService.CHANNEL_SERVICE, foreground.getChannelId());
        // "connect u1 " is eleven characters, so the rest of the line is the proof, which must
        // have three dot-separated parts.
        String firstProof = awaitLine("connect u1 ").substring(11);
        assertEquals(3, firstProof.split("\\.").length);
        awaitLine("friends u1");

        // "drop" written to the script's stdin makes it cut the socket, which it then logs as a
        // disconnect.
        server.getOutputStream().write("drop\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().flush();
        awaitLine("disconnect u1");
        Handler handler = (Handler) field(service.get(), "mainHandler");
        Runnable reconnect = (Runnable) field(service.get(), "reconnectRunnable");
        // The reconnect is scheduled from another thread, so the test polls up to 100 times, 100
        // ms apart, for it to reach the main handler.
        for (int wait = 0; wait < 100 && !handler.hasCallbacks(reconnect); wait++) {
            Thread.sleep(100);
        }
        // The main looper's clock only moves when the test idles it: after 2900 ms no connect line
        // may appear within half a second, and after 200 ms more, 3100 in total, the reconnect
        // must have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(serverLines.poll(500, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A reconnect signs a new proof rather than reusing the first one.
        assertNotEquals(firstProof, awaitLine("connect u1 ").substring(11));

        // Stopping through the bridge records a stopService call; destroying the controller then
        // runs onDestroy, which the server logs as a second disconnect.
        call("stopMessageService");
        assertEquals(MessageListenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        awaitLine("disconnect u1");
    }

    @Test
    public void withoutATokenNoServiceRuns() throws Exception {
        // No token was set, so the bridge starts nothing, and a service started directly stops
        // itself.
        launch();
        call("startMessageService");
        assertNull(shadowOf(app).getNextStartedService());
        MessageListenService service = Robolectric.buildService(MessageListenService.class)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void friendsMessagesBecomeNotifications() throws Exception {
        ServiceController<MessageListenService> service = startService();
        // The activity is paused and stopped so that the app is in the background and incoming
        // messages are expected to post notifications.
        controller.pause().stop();
        Notification sara = awaitMessage("token-u2", "Sara Ahmadi");
        assertEquals(MessageListenService.CHANNEL_MESSAGES, sara.getChannelId());
        // The server was sent " hello " with spaces, so this shows that the text is trimmed.
        assertEquals("hello", sara.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(sara.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u2", open.getStringExtra("friendId"));
        // A blank fullName falls back to the userId.
        assertNotNull(awaitMessage("token-u3", "reza"));

        // The three direct calls below must post nothing: one has no senderId, one comes from the
        // user's own id u1, and one arrives while the app is flagged as in the foreground.
        int posted = notifications().length;
        Method handle = MessageListenService.class.getDeclaredMethod("handleNewMessage", Object[].class);
        handle.setAccessible(true);
        // The array is cast to Object so that reflection passes it as the single Object[] argument
        // instead of spreading it into separate arguments.
        handle.invoke(service.get(), (Object) new Object[] {new JSONObject().put("message", "no sender")});
        handle.invoke(service.get(), (Object) new Object[] {new JSONObject().put("senderId", "u1").put("message", "own")});
        MainActivity.isAppInForeground = true;
        handle.invoke(service.get(), (Object) new Object[] {new JSONObject().put("senderId", "u2").put("message", "seen")});
        assertEquals(posted, notifications().length);
        // The Sara notification found is still the earlier one, with its text unchanged.
        assertEquals("hello", awaitMessage("token-u2", "Sara Ahmadi").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void previewsFollowTheMessageRules() throws Exception {
        Method format = MessageListenService.class.getDeclaredMethod("formatMessagePreview", String.class);
        format.setAccessible(true);
        assertEquals(GENERIC_TITLE, format.invoke(null, "   "));
        // A leading "[REPLY:n]" line is removed and the rest is trimmed; a reply marker with
        // nothing after it is kept as it is.
        assertEquals("the answer", format.invoke(null, "[REPLY:42]\n the answer "));
        assertEquals("[REPLY:42]", format.invoke(null, "[REPLY:42]"));
        // Media markers and a JSON video object are turned into fixed labels, and this also
        // happens after a reply line.
        assertEquals("📷 تصویر", format.invoke(null, "[REPLY:1]\n[CHAT_IMAGE:a.png]"));
        assertEquals("🎬 ویدیو", format.invoke(null, "{\"type\":\"video\",\"url\":\"v\"}"));
        assertEquals("🎤 پیام صوتی", format.invoke(null, "[CHAT_VOICE:v.ogg]"));
        assertEquals("🎵 موزیک", format.invoke(null, "[CHAT_MUSIC:m.mp3]"));
        assertEquals("دعوت به اتاق بازی", format.invoke(null, "[ROOM_INVITE:7]"));
        // 120 characters pass through unchanged; 121 are cut to 117 plus an ellipsis, 118 in all.
        String long120 = "a".repeat(120);
        assertEquals(long120, format.invoke(null, long120));
        assertEquals("a".repeat(117) + "…", format.invoke(null, long120 + "b"));
    }

    /**
     * The order matters: the server must be up before the credentials point at its URL, and the
     * activity must be launched before the bridge can be called. Robolectric only records
     * startService, so the recorded intent is used here to create and start the service.
     */
    private ServiceController<MessageListenService> startService() throws Exception {
        startServer();
        launch();
        call("setCompanionToken", "token-u1", baseUrl + "/api", baseUrl, "u1");
        call("startMessageService");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageListenService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MessageListenService.class, started).create().startCommand(0, 1);
    }

    /** Sends "hello" to u1 until its notification carries the title: the friends list may come later. */
    private Notification awaitMessage(String senderToken, String title) throws Exception {
        // Up to 50 posts, each followed by a 200 ms pause, which is about ten seconds of waiting.
        for (int attempt = 0; attempt < 50; attempt++) {
            HttpURLConnection post = (HttpURLConnection) new URL(baseUrl + "/api/messages").openConnection();
            post.setRequestMethod("POST");
            post.setRequestProperty("Authorization", "Bearer " + senderToken);
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("{\"to\":\"u1\",\"message\":\" hello \"}".getBytes(StandardCharsets.UTF_8));
            }
            // The server must accept each post, or the wait would be for a message that was never
            // sent.
            assertEquals(200, post.getResponseCode());
            Thread.sleep(200);
            for (StatusBarNotification posted : notifications()) {
                if (title.equals(posted.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                    return posted.getNotification();
                }
            }
        }
        fail("no notification titled " + title);
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private StatusBarNotification[] notifications() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    private String awaitLine(String prefix) throws InterruptedException {
        // Waits at most 15 seconds, polling every 100 ms; lines without the prefix are thrown
        // away.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            String line = serverLines.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        fail("the server never printed " + prefix);
        return null;
    }
}
