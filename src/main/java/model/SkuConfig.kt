package model

import org.json.JSONObject

/** The server's SKU settings, name to value. */
data class SkuConfig(val values: Map<String, String>) {
    companion object {
        fun parse(json: JSONObject) = SkuConfig(json.keys().asSequence().associateWith { json.optString(it) })
    }
}
