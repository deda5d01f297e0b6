package app.oblano;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

/**
 * Static entry of the report SDK: the event entry, the host-side init and its settings.
 * config and impl are both the one OblaNoSdk instance.
 */
public class FunSdk {

    public static final OblaNoSdk config = OblaNoSdk.getInstance();
    public static final OblaNoSdk impl = config;

    /**
     * Batching schedules the debounced upload; with it off, events are only stored.
     */
    public static boolean batchEnabled = true;

    /**
     * Scheme and host (such as "http://127.0.0.1:8080") that replace those of the report URLs;
     * null keeps the URLs as written.
     */
    public static String serverUrl = null;

    /**
     * Marks the event as happened, for the init config's checks, and queues it for upload.
     */
    public static void report(String key, Map<String, Object> extra) {
        if (ReportPrefs.prefs == null) {
            ReportPrefs.prefs = config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        ReportPrefs.prefs.edit().putBoolean("key_event_happened_" + key, true).apply();
        ReportUploader.track(key, System.currentTimeMillis(), extra);
    }

    public static void onEvent(String key, Map<String, Object> extra) {
        report(key, extra);
    }

    /**
     * The host-side init once the config's event has happened: Umeng with the config's key and
     * channel.
     */
    public static void onInitConfig(InitConfig initConfig) {
        UMConfigure.setLogEnabled(impl.isDebug());
        UMConfigure.init(impl.getContext(), initConfig.appKey, initConfig.channel,
                UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
