/*
 * Groups push credentials with an optional handler for incoming push messages.
 */
package app.pay.core

data class PushConfig(
    val appKey: String,
    val messageSecret: String,
    val pushMessageHandler: PushMessageHandler?
)
