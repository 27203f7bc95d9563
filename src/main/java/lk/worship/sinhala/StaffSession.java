/*
 * Keeps one staff sign-in session in memory and, encrypted with AES-GCM under an Android Keystore
 * key, as a JSON copy in private preferences. The stored copy is read back lazily on the first
 * check after process start. Every read goes through that check, which ends the session once 15
 * minutes have passed by either the monotonic clock or the wall clock. The non-private methods are
 * synchronized on the class, so the shared session and loaded flag are only touched under that
 * lock.
 */
package lk.worship.sinhala;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class StaffSession {
    /**
     * Keystore alias of the AES key; the key is created on first use and reused afterwards.
     */
    private static final String ALIAS = "worship.short.session";

    /**
     * Session lifetime in milliseconds: 15 minutes, i.e. 900000.
     */
    private static final long TTL = 15L * 60L * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("short-session", Context.MODE_PRIVATE);
    }

    /**
     * Returns the key already under the alias, or generates a GCM, no-padding AES key for it;
     * keystore errors propagate to the caller.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS))
            return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Current session as JSON with elapsed, wall, token, name, role and editor; null when signed
     * out or expired.
     */
    private static JSONObject active;

    /**
     * True once the stored copy has been read or wiped, so later checks skip decryption.
     */
    private static boolean loaded;

    static synchronized void clear(Context context) {
        // Marking as loaded stops a later check from restoring the session just wiped.
        loaded = true;
        active = null;
        prefs(context).edit().clear().commit();
    }

    /**
     * Encrypts the session with a fresh IV chosen by the cipher and stores IV and ciphertext; on
     * any failure the stored copy is wiped while the in-memory session stays.
     */
    private static void persist(Context context) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] cipherText = cipher.doFinal(
                    active.toString().getBytes(StandardCharsets.UTF_8)
            );
            prefs(context).edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("body", Base64.encodeToString(cipherText, Base64.NO_WRAP))
                    .commit();
        } catch (Exception ignored) {
            prefs(context).edit().clear().commit();
        }
    }

    static synchronized void login(
            Context context,
            JSONObject response,
            long elapsedAt,
            long wallAt
    )
            throws Exception {
        // Clearing first drops the old session; if token, name or role is missing, getString
        // throws and no session remains.
        clear(context);
        active = new JSONObject()
                .put("elapsed", elapsedAt)
                .put("wall", wallAt)
                .put("token", response.getString("token"))
                .put("name", response.getString("name"))
                .put("role", response.getString("role"))
                .put("editor", response.optString("editor", ""));
        persist(context);
    }

    /**
     * Returns milliseconds left, charging the larger of the two spans; e.g. 60000 ms monotonic and
     * 300000 ms wall gives 900000 - 300000 = 600000.
     */
    static long remaining(
            long createdElapsed,
            long createdWall,
            long currentElapsed,
            long currentWall
    ) {
        // Missing times (stored as -1) or a clock that moved backwards end the session.
        if (
                createdElapsed < 0
                        || createdWall < 0
                        || currentElapsed < createdElapsed
                        || currentWall < createdWall
        ) return 0;
        long used = Math.max(
                currentElapsed - createdElapsed,
                currentWall - createdWall
        );
        return Math.max(0, TTL - used);
    }

    /**
     * Loads the stored session once per process, then returns time left, wiping the session when
     * that is zero.
     */
    private static long check(Context context) {
        if (!loaded) {
            loaded = true;
            SharedPreferences values = prefs(context);
            if (values.contains("body")) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Uses a 128-bit tag; a tampered body, changed IV or lost key makes init or
                    // doFinal throw, and the session is wiped.
                    cipher.init(
                            Cipher.DECRYPT_MODE,
                            key(),
                            new GCMParameterSpec(
                                    128,
                                    Base64.decode(values.getString("iv", ""), Base64.NO_WRAP)
                            )
                    );
                    active = new JSONObject(new String(cipher.doFinal(Base64.decode(
                            values.getString("body", ""),
                            Base64.NO_WRAP
                    )), StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    clear(context);
                }
            }
        }
        if (active == null) return 0;
        long left = remaining(
                active.optLong("elapsed", -1),
                active.optLong("wall", -1),
                SystemClock.elapsedRealtime(),
                System.currentTimeMillis()
        );
        if (left == 0) clear(context);
        return left;
    }

    static synchronized String token(Context context) {
        return check(context) > 0 ? active.optString("token", null) : null;
    }

    static synchronized void editor(
            Context context,
            String value
    ) throws Exception {
        if (check(context) == 0) return;
        active.put("editor", value);
        persist(context);
    }

    /**
     * JSON with left milliseconds, role, name and editor, or an empty string without a live
     * session or when a field is missing.
     */
    static synchronized String info(Context context) {
        long left = check(context);
        if (left <= 0) return "";
        try {
            return new JSONObject()
                    .put("left", left)
                    .put("role", active.getString("role"))
                    .put("name", active.getString("name"))
                    .put("editor", active.optString("editor", ""))
                    .toString();
        } catch (Exception ignored) {
            clear(context);
            return "";
        }
    }
}
