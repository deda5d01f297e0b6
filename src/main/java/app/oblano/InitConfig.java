/*
 * Parses a JSON init config, mapping short JSON keys to named string fields;
 * ReportPrefs.getInitConfig builds it from a stored string.
 */
package app.oblano;

import org.json.JSONObject;

public class InitConfig {
    public String appKey;
    public String key;
    public String region;
    public String packageName;
    public String manufacturer;
    public String channel;
    public String campaignId;
    public String appId;
    public String channelId;
    public String content;

    /**
     * optString gives an empty string for an absent key, so e.g. JSON without cid leaves channelId
     * as "" rather than null.
     */
    public static InitConfig parse(JSONObject json) {
        InitConfig config = new InitConfig();
        config.appKey = json.optString("appkey");
        config.key = json.optString("key");
        config.region = json.optString("re");
        config.packageName = json.optString("pa");
        config.manufacturer = json.optString("ma");
        config.channel = json.optString("channel");
        config.campaignId = json.optString("cpid");
        config.appId = json.optString("aid");
        config.channelId = json.optString("cid");
        config.content = json.optString("content");
        return config;
    }
}
