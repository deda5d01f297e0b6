/*
 * Handles the reply to the ibu config request made by IbuConfigLoader. Both paths clear the
 * loader's loading flag first. A reply with ret 200 and data.result equal to 1 is saved to the
 * report preferences, announced through FunSdk.config and reported as an event. An error or any
 * other reply falls back to the loader's retry schedule.
 */
package app.oblano;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IbuConfigCallback implements JsonPostRequest.ResponseCallback {

    /**
     * Loader whose loading flag and retry schedule this callback drives; set once at construction.
     */
    public final IbuConfigLoader loader;

    public IbuConfigCallback(IbuConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Cleared first so a later load() call is not stopped by its in-progress check.
        loader.loading = false;
        if (FunSdk.config.isDebug()) {
            Log.e("OblaNoSdk", "=========IbuConfigLoader onError errorCode = " + errorCode
                    + ", errorMessage = " + errorMessage);
        }
        loader.scheduleRetry(false);
    }

    @Override
    public void onResponse(JSONObject response) {
        if (FunSdk.config.isDebug()) {
            Log.e("OblaNoSdk", "=========IbuConfigLoader onResponse response = " + response);
        }
        loader.loading = false;

        // Replies such as ret 500, or ret 200 with result 0, fall through to the retry at the end.
        if (response.optInt("ret") == 200) {
            JSONObject data = response.optJSONObject("data");

            if (data != null) {
                int result = data.optInt("result", 0);
                if (result == 1) {
                    // result 为 1，才认为是 ibu
                    if (ReportPrefs.prefs == null) {
                        ReportPrefs.prefs = FunSdk.config.getContext()
                                .getSharedPreferences("report_ad_counter",
                                        Context.MODE_PRIVATE);
                    }
                    JSONObject ibuConfig = null;
                    try {
                        ibuConfig = new JSONObject();
                        ibuConfig.put("result", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ibuConfig = null;
                    }
                    // Only result is persisted; ReportPrefs.getIbuConfig reads it back, and load()
                    // then makes no request.
                    if (ibuConfig != null) {
                        ReportPrefs.prefs.edit()
                                .putString("key_ibu_config", ibuConfig.toString())
                                .apply();
                    }
                    FunSdk.config.onIbuConfigUpdated();
                    FunSdk.report("xh_is_ibu", null);
                    // Returning here skips the retry, so a stored config ends the schedule.
                    return;
                }
            }
        }

        loader.scheduleRetry(false);
    }
}
