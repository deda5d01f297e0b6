package model

import org.json.JSONObject

/**
 * The signed-in user. payState 1 is a paying (VIP) user; a whole-life VIP has no expiry date.
 */
data class UserInfo(
    private val userId: String,
    private val nickname: String,
    val payState: Int,
    private val wholeLife: Boolean,
    private val expireDate: String,
    private val firstOpen: Boolean
) {
    fun userId() = userId
    fun nickname() = nickname
    fun isVip() = payState == 1
    fun isWholeLife() = wholeLife
    fun expireDate() = expireDate
    fun isFirstOpen() = firstOpen

    companion object {
        fun parse(json: JSONObject) = UserInfo(
            json.optString("userId"), json.optString("nickname"), json.optInt("payState"),
            json.optBoolean("wholeLife"), json.optString("expireDate"), json.optBoolean("firstOpen")
        )
    }
}
