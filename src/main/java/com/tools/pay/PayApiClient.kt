package com.tools.pay

import android.content.Context
import app.pay.core.PaySdk
import app.pay.core.RequestBodies
import kotlinx.coroutines.suspendCancellableCoroutine
import model.Order
import model.SignStatus
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The pay server's client: one OkHttp client for every call, which sends the login token, once
 * there is one, as the "token" header.
 */
object PayApiClient {
    private val prefs get() = PaySdk.context.getSharedPreferences("pay_sdk", Context.MODE_PRIVATE)

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val token = prefs.getString("token", null)
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("token", token).build())
        }.build()
    }

    fun httpClient(): OkHttpClient = client

    fun baseUrl(): String = PaySdk.payConfig.baseUrl

    /** Keeps the token that the server answers; false when it refuses or cannot be reached. */
    suspend fun login(name: String, pwd: String): Boolean {
        val token = call(post("/api/v1/user/login", mapOf("name" to name, "pwd" to pwd)), null) {
            it.optJSONObject("data")?.optString("token")?.ifEmpty { null }
        } ?: return false
        prefs.edit().putString("token", token).apply()
        return true
    }

    fun isLoggedIn(): Boolean = prefs.getString("token", null) != null

    /** Forgets the token, so later calls go out signed out. */
    fun logout() = prefs.edit().remove("token").commit()

    suspend fun createOrder(skuCode: String): Order? =
        call(post("/api/v1/sku/order", mapOf("skuCode" to skuCode)), null) { it.optJSONObject("data")?.let(Order::parse) }

    suspend fun fetchSignStatus(): SignStatus? =
        call(get("/api/v1/sku/sign/status"), null) { it.optJSONObject("data")?.let(SignStatus::parse) }

    internal fun get(path: String): Request = Request.Builder().url(baseUrl() + path).get().build()

    private fun post(path: String, form: Map<String, String>): Request =
        Request.Builder().url(baseUrl() + path).post(RequestBodies.form(form)).build()

    internal suspend fun <T> call(request: Request, fallback: T, parse: (JSONObject) -> T): T =
        suspendCancellableCoroutine { cont -> client.newCall(request).enqueue(JsonCallback(cont, fallback, parse)) }
}
