/*
 * A missing status parses as 0, which means not signed.
 */
package model

import org.json.JSONObject

/** status 1 is signed. */
data class SignStatus(val status: Int) {
    companion object {
        fun parse(json: JSONObject) = SignStatus(json.optInt("status"))
    }
}
