/*
 * Builds the final request URL. It may replace the scheme and host with a configured server, then
 * appends a query string of screen, device, app, network, install and user fields, plus ad fields
 * from the saved init config. Two statics keep values between calls: oaid, which is only read
 * here, and channel, which is filled from manifest meta-data the first time it is empty. The
 * parameters come out in HashMap iteration order, not in the order they were put.
 */
package app.oblano;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UrlParams {

    /**
     * Only read in this class; while it is empty, it is sent as an empty value.
     */
    public static String oaid = "";
    /**
     * Once this holds a non-empty value, including "unknown", getAppBuildChannel is not called
     * again.
     */
    public static String channel = "";


    /**
     * Reads app.build.channel from the manifest meta-data. It returns "unknown" when there is no
     * meta-data, the key is absent, or the package lookup fails.
     */
    public static String getAppBuildChannel() {
        String channel = "unknown";
        try {
            PackageManager pm = FunSdk.impl.getContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    FunSdk.impl.getContext().getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (appInfo.metaData != null) {
                channel = appInfo.metaData.getString("app.build.channel", "unknown");
                Log.e("OblaNoSdk", "appBuildChannel = " + channel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * 构建 GET 请求最终地址：
     * 1. 拼接基础参数
     * 2. 拼接 SDK 固定公共参数
     */
    public static String buildRequestUrl(Context context, String baseUrl) {
        // The one place where the report server setting applies: it replaces scheme and host.
        if (FunSdk.serverUrl != null) {
            // The pattern matches the scheme, host and any port up to the first slash, so the path
            // and query are kept and only that prefix is replaced by serverUrl.
            baseUrl = baseUrl.replaceFirst("^https?://[^/]+", FunSdk.serverUrl);
        }
        StringBuilder url = new StringBuilder(baseUrl);

        // Picks the separator so the parameters either extend an existing query, as with the
        // retryCount URL, or start a new one.
        if (baseUrl.contains("?")) {
            url.append("&");
        } else {
            url.append("?");
        }

        HashMap<String, Object> params = new HashMap<>();

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;  //单位是像素
        int screenHeight = displayMetrics.heightPixels;  //单位是像素

        params.put("w", screenWidth);
        params.put("h", screenHeight);
        params.put("model", Build.MODEL); // 设备型号
        params.put("manu", Build.MANUFACTURER); // 设备厂商
        params.put("sysv", Build.VERSION.SDK_INT); // 操作系统版本

        String imei = DeviceIdHelper.getImei(context);
        String imeiNew = DeviceIdHelper.getImeiNew(context);
        if (FunSdk.impl.isDebug()) {
            Log.e("OblaNoSdk", "getRequestParams imei = " + imei);
            Log.e("OblaNoSdk", "getRequestParams imeiNew = " + imeiNew);
        }

        // Only MD5 hashes of the IMEI values are sent; a null or empty ID becomes an empty value
        // and is not hashed.
        params.put("immd5", TextUtils.isEmpty(imei) ? "" : DeviceIdHelper.md5(imei)); // imei 的 MD5
        params.put("imnewmd5", TextUtils.isEmpty(imeiNew) ? "" : DeviceIdHelper.md5(imeiNew)); // imeiNew 的 MD5
        params.put("local", Locale.getDefault().getCountry()); // 区域码
        params.put("opcode", AppInfo.getOperator(context)); // 运营商编码
        params.put("net", AppInfo.getNetworkType(context)); // 网络类型
        params.put("sdkna", OblaNoSdk.getInstance().getSdkName());  // sdk 名称
        params.put("appv", AppInfo.getAppVersion(context)); // 应用版本号
        params.put("appvn", AppInfo.getAppVersionName(context)); // 应用版本名
        params.put("anid", DeviceIdHelper.getAndroidId(context)); // Android ID
        params.put("app", AppInfo.getAppName(context)); // 应用名
        params.put("oaid", TextUtils.isEmpty(oaid) ? "" : oaid); // oaid 值
        params.put("tk", FunSdk.impl.getUserId()); // userId 值
        params.put("plat", "android"); // 设备平台
        if (TextUtils.isEmpty(channel)) {
            channel = getAppBuildChannel();  // 渠道信息
        }
        params.put("channel", channel);

        // Stays 0 if the package lookup fails.
        long firstInstallTime = 0;
        try {
            PackageInfo packageInfo = FunSdk.impl.getContext().getPackageManager().getPackageInfo(FunSdk.impl.getContext().getPackageName(), 0);
            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "getFirstInstallTime firstInstallTime = " + packageInfo.firstInstallTime);
            }
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("fis", firstInstallTime); // App 首次安装时间
        String installerPackageName = FunSdk.impl.getContext().getPackageManager().getInstallerPackageName(FunSdk.impl.getContext().getPackageName());
        params.put("installer", TextUtils.isEmpty(installerPackageName) ? "" : installerPackageName); // App 安装来源应用包名
        params.put("ts", System.currentTimeMillis()); // 13 位时间戳
        params.put("mac", DeviceConfig.getMac(FunSdk.impl.getContext()));
        // The four ad fields appear only after an init config has been saved, so a request made
        // before then goes out without them.
        InitConfig initConfig = ReportPrefs.getInitConfig();
        if (initConfig != null) {
            params.put("cid", TextUtils.isEmpty(initConfig.channel) ? "" : initConfig.channel);
            params.put("ad_cpid", TextUtils.isEmpty(initConfig.campaignId) ? "" : initConfig.campaignId);
            params.put("ad_aid", TextUtils.isEmpty(initConfig.appId) ? "" : initConfig.appId);
            params.put("ad_cid", TextUtils.isEmpty(initConfig.channelId) ? "" : initConfig.channelId);
        }

        // 拼接参数到URL中
        for (Map.Entry<String, Object> param : params.entrySet()) {
            url.append(param.getKey()).append("=");
            Object value = param.getValue();
            if (value instanceof String) {
                value = Uri.encode((String) value);
            }
            url.append(value).append("&");
        }
        // Drops the trailing '&'; the map always has entries, so the separator added earlier is
        // never removed.
        url.deleteCharAt(url.length() - 1);

        return url.toString();
    }
}
