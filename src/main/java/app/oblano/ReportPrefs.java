/*
 * Static helpers around one SharedPreferences file named report_ad_counter, plus process-name and
 * stream utilities. The prefs field is opened lazily by whichever caller first finds it null, here
 * or in the loader, callback and uploader. All of them therefore share one store: heartbeat time,
 * ibu config, init config, event flags and a set of ignored event keys. checkHeartbeat uses
 * isSameDay and tracks a heartbeat through ReportUploader when the stored time is missing or falls
 * on another day.
 */
package app.oblano;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPrefs {

    /**
     * Process name cached by isMainProcess; it stays empty until a lookup finds a name.
     */
    public static String processName;

    /**
     * Shared by every class here; each user checks for null and opens report_ad_counter in private
     * mode before use.
     */
    public static SharedPreferences prefs;

    public static void checkHeartbeat() {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        final long heartbeatTime = prefs
                .getLong("key_heartbeat_trigger_time", 0);
        final long curTimestamp = System.currentTimeMillis();
        if (FunSdk.config.isDebug()) {
            Log.e("OblaNoSdk", "check heartbeat");
        }
        // Example: a stored time of yesterday 23:50 and now today 00:10 differ in DAY_OF_YEAR, so
        // the time is overwritten and a heartbeat is tracked; a second call the same day does
        // nothing.
        if (heartbeatTime == 0 || !isSameDay(heartbeatTime, curTimestamp)) {
            if (prefs == null) {
                prefs = FunSdk.config.getContext()
                        .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            // 保存本次心跳时间
            prefs.edit().putLong("key_heartbeat_trigger_time", curTimestamp).apply();
            // 上报心跳
            if (FunSdk.config.isDebug()) {
                Log.e("OblaNoSdk", "report heartbeat");
            }
            ReportUploader.track("xh_heartbeat", curTimestamp, null);
        }
    }

    /**
     * Compares era, year and day of year in the default time zone, so 31 Dec and 1 Jan of the next
     * year count as different days.
     */
    public static boolean isSameDay(long t1, long t2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(t1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(t2);
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @param processAppend 若不区分多进程，直接传 null 即可
     */
    public static boolean isMainProcess(Context context, String processAppend) {
        // Resolves the process name once and caches it: below Android P by matching this pid in
        // the running process list, from P on via Application.getProcessName. A name starting with
        // the package name is main only when it equals the package name, or package:processAppend
        // when that is given; any other name, including "unknown", returns true.
        String currentProcessName = "unknown";
        if (TextUtils.isEmpty(processName)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    final List<ActivityManager.RunningAppProcessInfo> processInfoList =
                            activityManager.getRunningAppProcesses();
                    if (processInfoList != null && !processInfoList.isEmpty()) {
                        for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
                            if (appProcess.pid == pid) {
                                currentProcessName = appProcess.processName;
                                processName = currentProcessName;
                                break;
                            }
                        }
                    } else {
                        // With an empty process list the package name is used without caching, so
                        // the result is true only when processAppend is null.
                        currentProcessName = context.getPackageName();
                    }
                }
            } else {
                currentProcessName = Application.getProcessName();
                processName = currentProcessName;
            }
        } else {
            currentProcessName = processName;
        }
        final String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(currentProcessName) && currentProcessName.startsWith(packageName)) {
            if (processAppend == null) {
                return packageName.equals(currentProcessName);
            }
            return (packageName + ":" + processAppend).equals(currentProcessName);
        }
        return true;
    }

    public static boolean hasEventHappened(String eventKey) {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // Flags are stored under key_event_happened_ plus the event key; a key never recorded
        // gives false.
        return prefs.getBoolean("key_event_happened_" + eventKey, false);
    }

    /**
     * Reads the whole stream as text in 4096-char chunks using the platform default charset; the
     * stream is not closed here.
     */
    public static String readStream(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        Reader reader = new InputStreamReader(in);
        int n;
        char[] buffer = new char[4096];
        while (-1 != (n = reader.read(buffer))) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    public static IbuConfig getIbuConfig() {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }

        // A missing or empty string returns null, which IbuConfigLoader.load treats as needing a
        // fetch; unparsable JSON also returns null.
        final String ibuConfigStr = prefs.getString("key_ibu_config", null);
        if (TextUtils.isEmpty(ibuConfigStr)) {
            return null;
        }
        try {
            final JSONObject ibuConfigJson = new JSONObject(ibuConfigStr);
            final IbuConfig ibuConfig = new IbuConfig();
            ibuConfig.result = ibuConfigJson.optInt("result", 0);
            return ibuConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void addIgnoreUpgradeEventKey(String eventKey) {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }

        Set<String> jsonSet = getIgnoreUpgradeEventKeys();
        if (jsonSet == null) {
            jsonSet = new HashSet<>();
        } else {
            // 不能修改 getStringSet 返回的实例，否则不会被持久化
            jsonSet = new HashSet<>(jsonSet);
        }
        // Adding a key that is already present leaves the set unchanged, but it is still written
        // back.
        jsonSet.add(eventKey);

        prefs.edit().putStringSet("key_ignore_upgrade_user_event_key_set", jsonSet)
                .apply();
    }

    public static Set<String> getIgnoreUpgradeEventKeys() {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // The returned set belongs to SharedPreferences; addIgnoreUpgradeEventKey copies it before
        // adding.
        return prefs.getStringSet("key_ignore_upgrade_user_event_key_set", null);
    }

    public static InitConfig getInitConfig() {
        if (prefs == null) {
            prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // Returns null when no init config is stored or it is not valid JSON.
        String initConfigStr = prefs.getString("key_init_config", null);
        if (TextUtils.isEmpty(initConfigStr)) {
            return null;
        }
        try {
            JSONObject initConfigJson = new JSONObject(initConfigStr);
            return InitConfig.parse(initConfigJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
