/*
 * Keeps a foreground service alive that holds a Socket.IO connection and turns incoming
 * direct-chat events into native notifications. onStartCommand promotes the service to the
 * foreground, checks for a stored token and opens the socket. Socket disconnects and connect
 * errors go through one delayed runnable on the main looper, which rebuilds the connection while
 * the running flag is set. Each message event is filtered, given a sender name from a friends
 * cache filled by background HTTP fetches, shortened to a preview and posted through
 * showMessageNotification. onDestroy clears the flag before tearing the socket down so no queued
 * reconnect can revive it.
 */
package ir.obdatec.capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground companion service that keeps a Socket.IO connection open so incoming direct
 * messages can surface as native notifications while the app UI is in the background.
 *
 * Auth uses {@code auth.token} + {@code auth.proof} from {@link PopSigner}.
 */
public class MessageListenService extends Service {

    private static final String TAG = "ObdatecMsgService";

    /** Silent channel for the required foreground-service notification. */
    public static final String CHANNEL_SERVICE = "obdatec_message_service_silent";

    /** Loud channel for actual message notifications. */
    public static final String CHANNEL_MESSAGES = "obdatec_direct_messages";

    /**
     * Kept outside the message id range (2000 to 6095) so a message notification can never replace
     * the ongoing service notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1001;

    /** Base id for message notifications; offset by the sender id hash so each sender gets its own slot. */
    private static final int MESSAGE_NOTIFICATION_BASE = 2000;

    /**
     * Fixed delay between a socket drop or failed connect and the next attempt; there is no
     * backoff, so a server that keeps refusing gets an attempt every three seconds.
     */
    private static final long RECONNECT_DELAY_MS = 3000L;
    /**
     * Ten minutes, that is 600000 ms, during which a non-empty friends cache is reused without a
     * new request.
     */
    private static final long FRIENDS_CACHE_TTL_MS = 10 * 60 * 1000L;

    /** Extra for the launch intent carrying the sender's id. */
    public static final String EXTRA_FRIEND_ID = "friendId";

    /**
     * Reconnects are posted here, so connectSocket runs on the main thread whether it was
     * triggered by a socket callback or by onStartCommand.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onStartCommand once a token exists and cleared in onDestroy; connectSocket,
     * scheduleReconnect and the reconnect runnable all check it, which stops the retry loop after
     * the service is destroyed.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private Socket socket;
    private OkHttpClient httpClient;
    private String myUserId;

    /** friend id → display name */
    private final Map<String, String> friendNames = new ConcurrentHashMap<>();
    /**
     * Zero until the first successful fetch, so the first refresh always goes to the network.
     */
    private long friendsFetchedAt = 0L;

    /**
     * A single shared instance, so removeCallbacks can cancel a pending reconnect by identity.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (running.get()) {
                connectSocket();
            }
        }
    };

    /**
     * Safe to call repeatedly; it runs on every message notification and in onCreate. Below API 26
     * there are no channels, so it returns at once.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Remove the legacy service channel.
        try {
            // Any failure while deleting the old channel is ignored so that channel setup still
            // continues.
            nm.deleteNotificationChannel("obdatec_message_service");
        } catch (Exception ignore) {
        }

        NotificationChannel silent = new NotificationChannel(
                CHANNEL_SERVICE,
                "سرویس سیستم",
                NotificationManager.IMPORTANCE_MIN);
        silent.setDescription("سرویس پس‌زمینه");
        silent.setShowBadge(false);
        silent.enableVibration(false);
        silent.setSound(null, null);
        silent.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "پیام‌های مستقیم",
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("نوتیفیکیشن پیام‌های دوستان");
        messages.enableVibration(true);

        // Creating a channel whose id already exists does not change its importance, so the values
        // here only take effect for channels the device does not have yet.
        nm.createNotificationChannel(silent);
        nm.createNotificationChannel(messages);
    }

    /**
     * Returns the notification logo scaled to a square, or the launcher icon at its own size when
     * the logo cannot be decoded or scaling throws.
     */
    private static Bitmap loadNotificationLogo(Context context) {
        try {
            Bitmap src = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.ic_notification_logo);
            if (src == null) {
                return BitmapFactory.decodeResource(
                        context.getResources(),
                        R.mipmap.ic_launcher);
            }
            // Targets 64 dp with a floor of 96 px; at density 1.0 this gives 64, which is raised
            // to 96, and at density 3.0 it gives 192.
            int sizePx = (int) (64 * context.getResources().getDisplayMetrics().density);
            if (sizePx < 96) {
                sizePx = 96;
            }
            return Bitmap.createScaledBitmap(src, sizePx, sizePx, true);
        } catch (Exception e) {
            return BitmapFactory.decodeResource(
                    context.getResources(),
                    R.mipmap.ic_launcher);
        }
    }

    /**
     * Post a high-priority DM notification.
     *
     * @param friendId optional; when set, it is passed to MainActivity as {@link #EXTRA_FRIEND_ID}.
     */
    public static void showMessageNotification(Context context, String senderName, String message, String friendId) {
        ensureChannels(context);

        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one, so the friend id reaches the running activity.
        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (friendId != null && !friendId.isEmpty()) {
            openApp.putExtra(EXTRA_FRIEND_ID, friendId);
        }
        // PendingIntents are matched by request code and intent, not by extras, so a per-sender
        // code stops FLAG_UPDATE_CURRENT from overwriting another sender's friend id. A null id
        // gives 0, and so does an empty one, because the hash of an empty string is 0.
        int requestCode = friendId != null ? friendId.hashCode() : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                requestCode,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap logo = loadNotificationLogo(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(senderName != null ? senderName : "پیام جدید")
                .setContentText(message != null ? message : "")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message != null ? message : ""))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark));

        if (logo != null) {
            builder.setLargeIcon(logo);
        }

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Masking with 0xFFF keeps the offset between 0 and 4095 even for negative hashes, giving
        // ids 2000 to 6095. A new message from the same sender replaces that sender's earlier
        // notification; different senders whose hashes share the low 12 bits also share a slot.
        int id = MESSAGE_NOTIFICATION_BASE + (requestCode & 0xFFF);
        nm.notify(id, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels(this);
        // The 20-second timeouts bound how long a friends fetch can block its worker thread.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built and posted on every start command before anything else, because a service started
        // for the foreground must call startForeground promptly even if it is about to stop.
        Notification foreground = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle("بازفا")
                .setContentText("")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
                .build();

        // From API 29 a foreground service type is passed explicitly; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SERVICE_NOTIFICATION_ID, foreground, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, foreground);
        }

        // Without a token the service stops and returns START_NOT_STICKY, so the system does not
        // restart it.
        if (!CompanionCredentials.hasToken(this)) {
            Log.w(TAG, "No companion token — stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        myUserId = CompanionCredentials.getUserId(this);
        running.set(true);
        // Repeated start commands reach this point again; connectSocket tears down any existing
        // socket first, so each start leaves exactly one connection.
        connectSocket();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running.set(false);
        // The flag is cleared first, then any queued reconnect is removed, so neither a pending
        // runnable nor a late socket callback can open a new connection after teardown.
        mainHandler.removeCallbacks(reconnectRunnable);
        disconnectSocket();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Synchronized with disconnectSocket so a connect and a teardown on different threads cannot
     * interleave over the socket field. The token is read again on every attempt, and a missing
     * token stops the service instead of retrying.
     */
    private synchronized void connectSocket() {
        if (!running.get()) {
            return;
        }
        String token = CompanionCredentials.getToken(this);
        if (token == null || token.isEmpty()) {
            stopSelf();
            return;
        }

        disconnectSocket();

        try {
            // A new proof is signed for every connection attempt, not reused from an earlier one.
            String proof = PopSigner.createProof();
            String baseUrl = CompanionCredentials.getSocketUrl(this);

            IO.Options options = new IO.Options();
            // forceNew gives a separate connection each time, and built-in reconnection is off
            // because this service does its own retries through scheduleReconnect.
            options.forceNew = true;
            options.reconnection = false;
            options.path = "/socket.io/";
            options.transports = new String[] {"websocket", "polling"};
            Map<String, String> auth = new HashMap<>();
            auth.put("token", token);
            auth.put("proof", proof);
            options.auth = auth;

            socket = IO.socket(URI.create(baseUrl), options);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "Companion socket connected");
                    // Each successful connect triggers a friends refresh, which the cache lifetime
                    // check turns into a no-op while the cache is fresh and non-empty.
                    refreshFriendsCacheAsync();
                }
            });

            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "Companion socket disconnected");
                    // Disconnect and connect-error both lead to the same delayed reconnect, so any
                    // loss of the connection rebuilds a new socket with a new proof.
                    scheduleReconnect();
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.w(TAG, "Companion socket connect error: " + (args.length > 0 ? args[0] : ""));
                    scheduleReconnect();
                }
            });

            socket.on("direct-chat:new-message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    handleNewMessage(args);
                }
            });

            // Everything after this happens in the listeners; an exception while building the
            // socket or its options also falls through to a delayed retry.
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect companion socket", e);
            scheduleReconnect();
        }
    }

    private synchronized void disconnectSocket() {
        if (socket != null) {
            try {
                // Listeners are removed before disconnecting so this deliberate disconnect does
                // not fire EVENT_DISCONNECT and schedule a reconnect.
                socket.off();
                socket.disconnect();
                socket.close();
            } catch (Exception ignore) {
                // best-effort
            }
            socket = null;
        }
    }

    /**
     * Removing before posting merges calls that arrive close together, such as a connect error
     * followed by a disconnect, into a single attempt three seconds after the last one.
     */
    private void scheduleReconnect() {
        if (!running.get()) {
            return;
        }
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    /**
     * Skips events without a JSON object payload, without a sender id, from this user's own id, or
     * that arrive while the app is flagged as in the foreground. Any exception is logged and the
     * message is dropped.
     */
    private void handleNewMessage(Object... args) {
        try {
            if (args == null || args.length == 0) {
                return;
            }
            Object payload = args[0];
            if (!(payload instanceof JSONObject)) {
                return;
            }
            JSONObject data = (JSONObject) payload;
            String senderId = data.optString("senderId", "");
            String message = data.optString("message", "");
            if (senderId.isEmpty()) {
                return;
            }

            if (myUserId != null && myUserId.equals(senderId)) {
                return;
            }

            if (MainActivity.isAppInForeground) {
                return;
            }

            String senderName = resolveFriendName(senderId);
            String preview = formatMessagePreview(message);

            showMessageNotification(getApplicationContext(), senderName, preview, senderId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle DM event", e);
        }
    }

    /**
     * Returns at once and never waits for the network; if the sender is not cached, the
     * notification gets the generic title and a background refresh is started so later messages
     * can be named.
     */
    private String resolveFriendName(String senderId) {
        String cached = friendNames.get(senderId);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        refreshFriendsCacheAsync();
        return "پیام جدید";
    }

    private void refreshFriendsCacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshFriendsCache();
            }
        }, "obdatec-friends-cache").start();
    }

    private void refreshFriendsCache() {
        long now = System.currentTimeMillis();
        // The cache is reused only while it is both under ten minutes old and non-empty, so an
        // empty friends list is fetched again on every call.
        if (now - friendsFetchedAt < FRIENDS_CACHE_TTL_MS && !friendNames.isEmpty()) {
            return;
        }

        String token = CompanionCredentials.getToken(this);
        if (token == null || token.isEmpty()) {
            return;
        }

        try {
            String proof = PopSigner.createProof();
            String api = CompanionCredentials.getApiUrl(this);
            String url = api.endsWith("/") ? api + "friends" : api + "/friends";

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Authorization", "Bearer " + token)
                    .header("x-pop", proof)
                    .header("Accept", "application/json")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Friends fetch failed: " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return;
                }
                JSONArray friends = new JSONArray(body.string());
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    String id = friend.optString("id", "");
                    if (id.isEmpty()) {
                        continue;
                    }
                    String fullName = friend.optString("fullName", "").trim();
                    String userId = friend.optString("userId", "").trim();
                    // The display name falls back from fullName to userId to the generic title;
                    // both are trimmed, so whitespace-only values count as empty.
                    String display = !fullName.isEmpty() ? fullName : (!userId.isEmpty() ? userId : "پیام جدید");
                    // Entries are only added or overwritten, never removed, so friends who drop
                    // out of the list keep their cached names.
                    friendNames.put(id, display);
                }
                // Set only after a complete successful parse; failed or rejected requests leave
                // the timestamp unchanged, so the next call tries again.
                friendsFetchedAt = System.currentTimeMillis();
            }
        } catch (IOException e) {
            Log.w(TAG, "Friends fetch IO error", e);
        } catch (Exception e) {
            Log.w(TAG, "Friends fetch error", e);
        }
    }

    /**
     * Null or blank text becomes the generic label, and media or invite markers become fixed
     * labels.
     */
    private static String formatMessagePreview(String message) {
        if (message == null) {
            return "پیام جدید";
        }
        String text = message.trim();
        if (text.isEmpty()) {
            return "پیام جدید";
        }

        // Drop the reply header line and preview the reply body.
        if (text.startsWith("[REPLY:")) {
            // The reply header is dropped only when something follows the first newline;
            // "[REPLY:x]\nhi" becomes "hi", while a header with no body is kept and checked as is.
            int nl = text.indexOf('\n');
            if (nl >= 0 && nl + 1 < text.length()) {
                text = text.substring(nl + 1).trim();
            }
        }

        // Media is detected either by a leading marker or by a JSON-style type field anywhere in
        // the text, so a plain message that happens to contain that exact field also shows as
        // media.
        if (text.startsWith("[CHAT_IMAGE:") || text.contains("\"type\":\"image\"")) {
            return "📷 تصویر";
        }
        if (text.startsWith("[CHAT_VIDEO:") || text.contains("\"type\":\"video\"")) {
            return "🎬 ویدیو";
        }
        if (text.startsWith("[CHAT_VOICE:") || text.contains("\"type\":\"voice\"")) {
            return "🎤 پیام صوتی";
        }
        if (text.startsWith("[CHAT_MUSIC:") || text.contains("\"type\":\"music\"")) {
            return "🎵 موزیک";
        }
        if (text.startsWith("[ROOM_INVITE:")) {
            return "دعوت به اتاق بازی";
        }

        // Long text is cut to 117 characters plus an ellipsis, so a 130-character message becomes
        // 118 characters and text of up to 120 is left whole.
        if (text.length() > 120) {
            return text.substring(0, 117) + "…";
        }
        return text;
    }
}
