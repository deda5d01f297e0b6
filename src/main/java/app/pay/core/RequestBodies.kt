/*
 * Turns a name-to-value map into a form-urlencoded body, with the fields in the map's iteration
 * order.
 */
package app.pay.core

import okhttp3.FormBody
import okhttp3.RequestBody

object RequestBodies {
    fun form(params: Map<String, String>): RequestBody =
        FormBody.Builder().apply { params.forEach { (name, value) -> add(name, value) } }.build()
}
