package app.oblano;

import android.content.Context;
import android.util.Log;

/**
 * The report SDK itself: its start, and the context, settings and user id that the loaders,
 * the uploader and the URL parameters ask it for (as FunSdk.config and FunSdk.impl).
 */
public class OblaNoSdk {

    private static final OblaNoSdk INSTANCE = new OblaNoSdk();

    public static OblaNoSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Settings a host may change before start: debug logging, and whether the ibu config is
     * loaded at all.
     */
    public boolean debug = false;
    public boolean ibuEnabled = true;

    private Context context;
    private String userId = "";
    private String sdkName = "";

    /**
     * Keeps the application context, the device id as the user id and the key as the sdk name.
     * Loading, the heartbeat and the upload of events left from an earlier run happen only in the
     * main process.
     */
    public void start(Context context, String deviceId, String key) {
        this.context = context.getApplicationContext();
        this.userId = deviceId;
        this.sdkName = key;
        if (ReportPrefs.isMainProcess(this.context, null)) {
            InitConfigLoader.instance.scheduleRetry(true);
            IbuConfigLoader.INSTANCE.load(true);
            ReportPrefs.checkHeartbeat();
            ReportUploader.scheduleFlush();
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isIbuEnabled() {
        return ibuEnabled;
    }

    public String getUserId() {
        return userId;
    }

    public String getSdkName() {
        return sdkName;
    }

    /**
     * A new init config is stored: the upload is scheduled, so that events waiting in the table
     * go out with its ad parameters.
     */
    public void refresh() {
        ReportUploader.scheduleFlush();
    }

    /**
     * A new ibu config is stored. Nothing in the SDK keeps an earlier one, so there is nothing
     * to update beyond the log.
     */
    public void onIbuConfigUpdated() {
        if (debug) {
            Log.e("OblaNoSdk", "=========Ibu Config updated: " + ReportPrefs.getIbuConfig().result);
        }
    }
}
