/*
 * Single PushState value meaning push is not ready yet.
 */
package app.pay.core

object PushNotReady: PushState()
