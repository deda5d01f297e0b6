/*
 * Fetches the init configuration from the server, saves its fields as JSON in the shared
 * ReportPrefs preferences, and then reports events that were already recorded. loadConfig starts
 * the request. Its callbacks run on the main thread and either handle a valid payload or fall back
 * to scheduleRetry. scheduleRetry reads an attempt counter kept in the same preferences file,
 * picks a delay, calls loadConfig again, and increments the counter. Because the counter is
 * persisted, it carries over between app launches, and retries stop once it reaches 100.
 */
package app.oblano;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化配置加载工具类（单例模式）
 * 负责管理初始化配置的加载，重试机制，并处理初始化参数的保存和已有事件的补报
 */
public class InitConfigLoader {
    public static final InitConfigLoader instance = new InitConfigLoader();


    private void retryLoad(int currentRetryCount) {
        loadConfig(currentRetryCount);
    }

    /**
     * 加载初始化配置
     */
    public final void loadConfig(int retryCount) {
        // The attempt number goes in the query string; buildRequestUrl may then replace the scheme
        // and host, and it appends the shared device and app parameters.
        String requestUrl = "https://config.example/einit?retryCount=" + retryCount;
        String finalUrl = UrlParams.buildRequestUrl(FunSdk.impl.getContext(), requestUrl);
        // The body is an empty JSON object. start() returns at once, and the callbacks below run
        // later on the main thread.
        new JsonPostRequest(finalUrl, new JSONObject(), new JsonPostRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========InitConfigLoader onResponse response = " + response);
                }

                // optInt gives 0 when ret is missing or not numeric, so such replies take the same
                // retry path as any other value that is not 200.
                int ret = response.optInt("ret");
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========InitConfigLoader ret = " + ret);
                }
                if (ret == 200) {
                    JSONObject data = response.optJSONObject("data");
                    if (FunSdk.impl.isDebug()) {
                        Log.e("OblaNoSdk", "=========InitConfigLoader data = " + data);
                    }
                    // A missing data object also falls through to scheduleRetry; only the branch
                    // where data is present ends with return.
                    if (data != null) {
                        InitConfig initConfig = InitConfig.parse(data);
                        if (initConfig != null) {
                            // The preferences handle is a shared static that may not be open yet;
                            // scheduleRetry opens it lazily in the same way.
                            if (ReportPrefs.prefs == null) {
                                ReportPrefs.prefs = FunSdk.impl.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
                            }
                            JSONObject initConfigJsonObj = null;
                            try {
                                // The saved JSON uses the short keys re, pa, ma, cpid, aid and cid
                                // for region, packageName, manufacturer, campaignId, appId and
                                // channelId.
                                initConfigJsonObj = new JSONObject();
                                initConfigJsonObj.put("appkey", initConfig.appKey);
                                initConfigJsonObj.put("key", initConfig.key);
                                initConfigJsonObj.put("re", initConfig.region);
                                initConfigJsonObj.put("pa", initConfig.packageName);
                                initConfigJsonObj.put("ma", initConfig.manufacturer);
                                initConfigJsonObj.put("channel", initConfig.channel);
                                initConfigJsonObj.put("cpid", initConfig.campaignId);
                                initConfigJsonObj.put("aid", initConfig.appId);
                                initConfigJsonObj.put("cid", initConfig.channelId);
                                initConfigJsonObj.put("content", initConfig.content);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                initConfigJsonObj = null;
                            }
                            if (initConfigJsonObj != null) {
                                ReportPrefs.prefs.edit().putString("key_init_config", initConfigJsonObj.toString()).apply();
                            }
                        }

                        // This runs after apply() above, and apply() updates the in-memory
                        // preferences at once, so the new config is already visible to refresh.
                        FunSdk.impl.refresh();

                        // 检查对应的event是否已经发生，如果已发生则通知宿主做初始化操作
                        if (ReportPrefs.hasEventHappened(initConfig.key)) {
                            if (FunSdk.impl.isDebug()) {
                                Log.e("OblaNoSdk", "=========InitConfigLoader 对应的event: " + initConfig.key + "已经发生，可直接通知宿主做初始化操作");
                            }
                            // Only the event named by key triggers onInitConfig; the events named
                            // by region and packageName are handled in reportInitEvents.
                            FunSdk.onInitConfig(initConfig);
                        }

                        reportInitEvents(initConfig); // 检查是否存在事件，存在，则进行补报
                        return;
                    }
                }

                // false lets the stored counter choose between an immediate attempt and a delayed
                // one.
                scheduleRetry(false);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========InitConfigLoader onError errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
                scheduleRetry(false);
            }
        }).start();
    }

    /**
     * 检查是否存在事件，存在，则进行补报
     */
    public void reportInitEvents(InitConfig initConfig) {
        // region and packageName are used as event names to look up in ReportPrefs. Each match
        // sends one MobclickAgent event carrying the user id and one FunSdk event. This runs on
        // every successful load, so a recorded event is reported again each time.
        if (ReportPrefs.hasEventHappened(initConfig.region)) {
            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "=========Init Config 有值，且对应的event: " + initConfig.region + "已经发生，可直接通知宿主做注册操作");
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("userid", FunSdk.impl.getUserId());
            MobclickAgent.onEventObject(FunSdk.impl.getContext(), "__register", map); // 注册
            FunSdk.onEvent("xh_um_reg", null);
        }

        if (ReportPrefs.hasEventHappened(initConfig.packageName)) {
            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "=========Init Config 有值，且对应的event: " + initConfig.packageName + "已经发生，可直接通知宿主做付费操作");
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("userid", FunSdk.impl.getUserId());
            MobclickAgent.onEventObject(FunSdk.impl.getContext(), "__finish_payment", map); // 付费
            FunSdk.onEvent("xh_um_fp", null);
        }
    }

    /**
     * 调度重试逻辑
     *
     * @param isForce true 立即拉取，false 按间隔重试（首次除外）
     */
    public final void scheduleRetry(boolean isForce) {
        if (ReportPrefs.prefs == null) {
            ReportPrefs.prefs = FunSdk.impl.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // A fresh install reads 0. Example: a stored count of 25 gives a delay of 120000 ms, which
        // is logged as 2 minutes, schedules loadConfig(25), and stores 26.
        int currentRetryCount = ReportPrefs.prefs.getInt("key_init_config_load_retry_count", 0);
        if (currentRetryCount < 100) {
            // 重试间隔随已重试次数递增
            long delayTime;
            if (currentRetryCount < 10) {
                delayTime = 15000L;
            } else if (currentRetryCount < 20) {
                delayTime = 30000L;
            } else if (currentRetryCount < 30) {
                delayTime = 120000L;
            } else {
                delayTime = 300000L;
            }

            // A count of 0 or isForce loads immediately, so the first attempt is never delayed.
            if (currentRetryCount != 0 && !isForce) {
                // 延迟重试
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========Init Config retry load：已重试 " + currentRetryCount + " 次，" + (delayTime / 60000) + " 分后重试");
                }
                // new Handler() binds to the calling thread's looper; the callbacks above call
                // this on the main thread. The lambda captures the count read now, not the
                // incremented value stored below.
                new Handler().postDelayed(() -> retryLoad(currentRetryCount), delayTime);
            } else {
                // 相当于首次拉取，应该立即拉取
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========Init Config retry load：首次拉取，立即拉取");
                }
                loadConfig(currentRetryCount);
            }

            if (ReportPrefs.prefs == null) {
                ReportPrefs.prefs = FunSdk.impl.getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            // This is written as soon as the attempt is scheduled, before the request finishes.
            ReportPrefs.prefs.edit().putInt("key_init_config_load_retry_count", currentRetryCount + 1).apply();
        } else {
            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "=========Init Config retry load：重试次数已经用尽，后续不会再重试");
            }
        }
    }

}
