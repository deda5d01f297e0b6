/*
 * Callbacks for push messages, one on arrival and one when clicked.
 */
package app.pay.core

import app.pay.push.PushMessage

interface PushMessageHandler {
    fun onPushReceived(pushMessage: PushMessage)
    fun onPushClicked(pushMessage: PushMessage)
}
