package app.pay.core

import android.content.Context

/**
 * Kept in preferences across starts; true until something sets it false.
 */
object FirstOpenState {
    private val prefs get() = PaySdk.context.getSharedPreferences("pay_sdk", Context.MODE_PRIVATE)

    var isFirstOpen: Boolean
        get() = prefs.getBoolean("first_open", true)
        set(value) = prefs.edit().putBoolean("first_open", value).apply()
}
