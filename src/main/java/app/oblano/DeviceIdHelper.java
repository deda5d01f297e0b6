/*
 * The IMEIs come from the telephony service, and the Android ID comes from the secure settings.
 * When the Android ID is empty, deviceId falls back to a random UUID kept in preferences. md5
 * turns text into its lowercase hex digest.
 */
package app.oblano;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device identifiers for the report SDK and the pay SDK. IMEIs are "" where the system
 * refuses them, as it does without the phone-state permission.
 */
public class DeviceIdHelper {

    public static String getImei(Context context) {
        try {
            // Without the permission the call throws a SecurityException, and a null service
            // throws a NullPointerException. Both are RuntimeExceptions, so either gives "".
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImeiNew(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (RuntimeException | NoSuchMethodError e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The Android ID, or a random id kept in preferences where the system gives none.
     */
    public static String deviceId(Context context) {
        String id = getAndroidId(context);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        // Only the first call without an Android ID makes a UUID. Later calls read it back, so the
        // id stays the same until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two unsigned hex digits. So -1 becomes "ff", and a
                // 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
