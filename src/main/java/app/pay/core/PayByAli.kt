package app.pay.core

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alipay's one-off payment. Its resultStatus 9000 is paid (0), 6001 cancelled (-2), and anything
 * else a failure (-1).
 */
internal suspend fun Activity.payByAli(payParams: String) {
    val result = withContext(Dispatchers.IO) { PayTask(this@payByAli).payV2(payParams, true) }
    PayManager.onPayResult(
        when (result?.get("resultStatus")) {
            "9000" -> 0
            "6001" -> -2
            else -> -1
        }
    )
}
