package response

import org.json.JSONObject

/**
 * The unsubscribe answer. status is null when the call failed; its subscribed flag is true once
 * the server has ended the subscription, and code tells other outcomes apart.
 */
class SubscribeResponse(val status: Status?) {
    class Status(val code: String, private val subscribed: Boolean) {
        fun isSubscribed() = subscribed
    }

    companion object {
        fun parse(json: JSONObject) = SubscribeResponse(
            json.optJSONObject("status")?.let { Status(it.optString("code"), it.optBoolean("subscribed")) }
        )
    }
}
