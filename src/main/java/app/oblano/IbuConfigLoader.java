/*
 * Fetches the ibu config and retries with growing delays until a config is stored. load() goes
 * ahead only when ibu is enabled, no load is running and nothing is stored yet. It then sets the
 * loading flag and calls scheduleRetry, which posts requestConfig on the main looper and bumps a
 * persisted retry counter. IbuConfigCallback clears the flag and either stores the result or calls
 * scheduleRetry again, up to 100 attempts in all.
 */
package app.oblano;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class IbuConfigLoader {

    public static final IbuConfigLoader INSTANCE = new IbuConfigLoader();

    public boolean loading = false;

    public void load(boolean now) {
        if (!FunSdk.config.isIbuEnabled()) {
            return;
        }

        if (loading) {
            // 正在加载，拦截
            return;
        }
        loading = true;

        final IbuConfig ibuConfig = ReportPrefs.getIbuConfig();
        if (ibuConfig == null) {
            if (FunSdk.config.isDebug()) {
                Log.e("OblaNoSdk", "=========Ibu Config 数据为空，需尝试拉取");
            }
            // 请求 ibu 数据
            scheduleRetry(now);
        } else {
            loading = false;
        }
    }

    public final void scheduleRetry(boolean now) {
        if (ReportPrefs.prefs == null) {
            ReportPrefs.prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // The counter is persisted, so attempts made in earlier app runs count toward the 100
        // limit.
        final int retryCount = ReportPrefs.prefs
                .getInt("key_ibu_config_load_retry_count", 0);
        if (retryCount >= 100) {
            // 已经尝试 100 次，后续不重试
            if (FunSdk.config.isDebug()) {
                Log.e("OblaNoSdk", "=========Ibu Config retry load：重试次数已经用尽，后续不会再重试");
            }
            return;
        }
        long delay;
        // Example: count 0 runs at once, 5 waits 15 s, 15 waits 30 s, 25 waits 2 min and 40 waits
        // 5 min; now forces 0 at any count below 100.
        if (retryCount == 0 || now) {
            // 第一次重试或要求立即加载，立刻尝试
            delay = 0L;
        } else if (retryCount < 10) {
            // 前十次：间隔 15秒
            delay = 15 * 1000;
        } else if (retryCount < 20) {
            // 中间十次：间隔 30秒
            delay = 30 * 1000;
        } else if (retryCount < 30) {
            // 再中间十次：间隔 2分钟
            delay = 2 * 60 * 1000;
        } else {
            // 后续：间隔 5分钟
            delay = 5 * 60 * 1000;
        }
        if (FunSdk.config.isDebug()) {
            Log.e("OblaNoSdk", "=========Ibu Config retry load：" +
                    "已重试 " + retryCount + " 次，" + (delay / 1000) + " 秒后重试");
        }
        // 移到主线程去请求
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> requestConfig(retryCount), delay);
        // The counter is bumped when the attempt is scheduled, not when it completes, so each
        // scheduled request uses one of the 100 attempts even if the app exits before it runs.
        if (ReportPrefs.prefs == null) {
            ReportPrefs.prefs = FunSdk.config.getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // 累积重试次数
        ReportPrefs.prefs.edit()
                .putInt("key_ibu_config_load_retry_count", retryCount + 1)
                .apply();
    }

    /**
     * Sends an empty JSON body and puts the retry count in the query string, e.g. 0 on the first
     * attempt, because scheduleRetry passes the value it read before its increment.
     */
    private void requestConfig(int currentRetryCount) {
        String requestUrl = UrlParams
                .buildRequestUrl(FunSdk.config.getContext(), "https://config.report.example/ibu?retryCount=" +
                currentRetryCount);
        new JsonPostRequest(requestUrl, new JSONObject(), 
                new IbuConfigCallback(this)).start();
    }
}
