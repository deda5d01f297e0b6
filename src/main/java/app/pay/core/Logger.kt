package app.pay.core

import android.util.Log

/**
 * Logs only while debug is on; PaySdk.init sets it from PayConfig.debug.
 */
object Logger {
    var debug = false

    fun log(message: String) {
        if (debug) Log.d("PaySdk", message)
    }
}
