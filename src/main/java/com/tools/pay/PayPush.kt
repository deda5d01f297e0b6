package com.tools.pay

import android.content.Context
import app.pay.core.PushMessageHandler
import app.pay.push.PushMessage
import stubs.push.PushService

/**
 * Registers the app with the push service and hands each message to the host's handler, as
 * received or as clicked.
 */
object PayPush {
    fun register(context: Context, appKey: String, secret: String, handler: PushMessageHandler?) {
        PushService.register(context.applicationContext, appKey, secret) { title, text, clicked ->
            val message = PushMessage(title, text)
            if (clicked) handler?.onPushClicked(message) else handler?.onPushReceived(message)
        }
    }
}
