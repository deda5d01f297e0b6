package model

import org.json.JSONObject

/**
 * An order the pay server made for a SKU: Alipay's order string (or sign page URL for a cycle
 * order), and WeChat's pay request fields.
 */
class Order(
    val isCycle: Boolean,
    private val aliPayParams: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
) {
    fun getAliPayParams() = aliPayParams

    companion object {
        fun parse(json: JSONObject) = Order(
            json.optBoolean("cycle"), json.optString("aliPayParams"), json.optString("appId"),
            json.optString("partnerId"), json.optString("prepayId"), json.optString("packageValue"),
            json.optString("nonceStr"), json.optString("timeStamp"), json.optString("sign")
        )
    }
}
