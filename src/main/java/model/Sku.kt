package model

import org.json.JSONObject

/** payChannel 0 is WeChat Pay, 1 Alipay. */
data class Sku(val code: String, val payChannel: Int) {
    companion object {
        fun parse(json: JSONObject) = Sku(json.optString("code"), json.optInt("payChannel"))
    }
}
