/*
 * One subscription record from the server, read field by field. Every field is a string, and a key
 * missing from the JSON becomes "" through optString.
 */
package model

import org.json.JSONObject

class SubscribeRecord(
    private val title: String,
    private val startTime: String,
    private val endTime: String,
    private val name: String,
    private val payChannel: String,
    private val payTime: String,
    private val order: String
) {
    fun title() = title
    fun startTime() = startTime
    fun endTime() = endTime
    fun name() = name
    fun payChannel() = payChannel
    fun payTime() = payTime
    fun order() = order

    companion object {
        /**
         * optString also turns numbers into strings, so time and channel values reach callers as
         * text.
         */
        fun parse(json: JSONObject) = SubscribeRecord(
            json.optString("title"), json.optString("startTime"), json.optString("endTime"), json.optString("name"),
            json.optString("payChannel"), json.optString("payTime"), json.optString("order")
        )
    }
}
