/*
 * Stores the companion token, server URLs and user id in an encrypted preferences file and reads
 * them back, opening that file anew on every call through prefs. save lets failures escape as
 * exceptions, while clear and every reader swallow them: reads fall back to null or the built-in
 * URL defaults, so callers such as hasToken never see an error. save leaves an earlier URL in
 * place when given a null or empty one, and an earlier user id when given null, so partial updates
 * keep older values.
 */
package ir.obdatec.capacitor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Persists the companion token, API and socket URLs and the user id in
 * EncryptedSharedPreferences.
 */
public final class CompanionCredentials {
    private static final String PREFS = "obdatec_companion_creds";
    private static final String KEY_TOKEN = "companion_token";
    private static final String KEY_API = "api_url";
    private static final String KEY_SOCKET = "socket_url";
    private static final String KEY_USER_ID = "user_id";

    private static final String DEFAULT_API = "https://service.sample.example/api";
    private static final String DEFAULT_SOCKET = "https://service.sample.example";

    private CompanionCredentials() {}

    /**
     * Builds or loads an AES256-GCM master key and opens the named file with SIV-encrypted keys
     * and GCM-encrypted values; any keystore or crypto failure propagates to the caller as
     * Exception.
     */
    private static SharedPreferences prefs(Context context) throws Exception {
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * The token is written with no check, so every save replaces it, while the URL and user id
     * guards below skip writes that would wipe a stored value.
     */
    public static void save(Context context, String token, String apiUrl, String socketUrl, String userId)
            throws Exception {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(KEY_TOKEN, token);
        if (apiUrl != null && !apiUrl.isEmpty()) {
            editor.putString(KEY_API, apiUrl);
        }
        if (socketUrl != null && !socketUrl.isEmpty()) {
            editor.putString(KEY_SOCKET, socketUrl);
        }
        if (userId != null) {
            editor.putString(KEY_USER_ID, userId);
        }
        // apply writes asynchronously, so reads right after see the new values, but save returning
        // does not mean they have reached disk.
        editor.apply();
    }

    public static void clear(Context context) {
        try {
            // A failure to open the encrypted file is swallowed, so callers cannot tell whether
            // anything was actually removed.
            prefs(context).edit().clear().apply();
        } catch (Exception ignored) {
        }
    }

    public static String getToken(Context context) {
        try {
            return prefs(context).getString(KEY_TOKEN, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getApiUrl(Context context) {
        try {
            String value = prefs(context).getString(KEY_API, DEFAULT_API);
            // A stored empty string also falls back, e.g. a saved "" yields DEFAULT_API rather
            // than an empty URL.
            return value != null && !value.isEmpty() ? value : DEFAULT_API;
        } catch (Exception e) {
            return DEFAULT_API;
        }
    }

    public static String getSocketUrl(Context context) {
        try {
            String value = prefs(context).getString(KEY_SOCKET, DEFAULT_SOCKET);
            return value != null && !value.isEmpty() ? value : DEFAULT_SOCKET;
        } catch (Exception e) {
            return DEFAULT_SOCKET;
        }
    }

    public static String getUserId(Context context) {
        try {
            return prefs(context).getString(KEY_USER_ID, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for a non-empty token; a read failure counts as no token because getToken returns
     * null.
     */
    public static boolean hasToken(Context context) {
        String token = getToken(context);
        return token != null && !token.isEmpty();
    }
}
