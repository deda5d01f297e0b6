package com.tools.pay

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume

/**
 * The one way the SDK turns a server answer into a model: parse gets the JSON body. A failed call,
 * an HTTP error or a body that does not parse resumes the caller with fallback instead.
 */
open class JsonCallback<T>(
    private val cont: CancellableContinuation<T>,
    private val fallback: T,
    private val parse: (JSONObject) -> T
) : Callback {
    override fun onFailure(call: Call, e: IOException) = finish(fallback)

    override fun onResponse(call: Call, response: Response) {
        val result = try {
            response.use { if (it.isSuccessful) parse(JSONObject(it.body!!.string())) else fallback }
        } catch (e: Exception) {
            fallback
        }
        finish(result)
    }

    private fun finish(value: T) {
        if (cont.isActive) cont.resume(value)
    }
}

/** Each entry parsed, a null entry (or one that is not an object) kept as null. */
internal fun <T> JSONArray?.mapObjects(parse: (JSONObject) -> T): List<T?> =
    if (this == null) emptyList() else List(length()) { optJSONObject(it)?.let(parse) }
