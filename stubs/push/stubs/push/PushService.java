package stubs.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push service and its client, which cannot run here. It records each app's
 * registration and delivers the messages posted to it with the app's key and secret, on the main
 * thread, as received or as clicked.
 */
public final class PushService {

    public interface Listener {
        void onMessage(String title, String text, boolean clicked);
    }

    public static final class Registration {
        public final Context context;
        public final String appKey;
        final String secret;
        final Listener listener;

        Registration(Context context, String appKey, String secret, Listener listener) {
            this.context = context;
            this.appKey = appKey;
            this.secret = secret;
            this.listener = listener;
        }
    }

    private static final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    private PushService() {
    }

    public static void register(Context context, String appKey, String secret, Listener listener) {
        registrations.put(appKey, new Registration(context, appKey, secret, listener));
    }

    public static Registration registration(String appKey) {
        return registrations.get(appKey);
    }

    /**
     * False, and nothing delivered, when no app registered the key or the secret differs.
     */
    public static boolean post(String appKey, String secret, String title, String text, boolean clicked) {
        Registration registration = registrations.get(appKey);
        if (registration == null || !registration.secret.equals(secret)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> registration.listener.onMessage(title, text, clicked));
        return true;
    }
}
