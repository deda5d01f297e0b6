package app.pay.core

import com.tools.pay.JsonCallback
import kotlinx.coroutines.CancellableContinuation
import response.SubscribeResponse

/**
 * A failed call gives a response without status, which CancelSubscribeAction shows as a failure.
 */
class UnsubscribeCallback(cont: CancellableContinuation<SubscribeResponse>) :
    JsonCallback<SubscribeResponse>(cont, SubscribeResponse(null), { SubscribeResponse.parse(it) })
