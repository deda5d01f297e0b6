package app.pay.core

import app.oblano.FunSdk

/**
 * Pay events go through the report SDK's event entry, and nowhere while reporting is off.
 */
object Stats {
    fun event(key: String) {
        if (PaySdk.payConfig.reportEnabled) FunSdk.onEvent(key, null)
    }
}
