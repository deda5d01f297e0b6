package example

import android.app.Application
import app.oblano.FunSdk
import app.pay.core.PayConfig
import app.pay.core.PaySdk
import app.pay.core.PushConfig
import app.pay.core.PushMessageHandler
import app.pay.push.PushMessage

/**
 * The host's part: its Application inits the pay SDK, here against the stub servers on this
 * machine, with reporting, push and debug logging on.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FunSdk.serverUrl = REPORT_SERVER
        val pushHandler = object : PushMessageHandler {
            override fun onPushReceived(pushMessage: PushMessage) = println("push received: $pushMessage")
            override fun onPushClicked(pushMessage: PushMessage) = println("push clicked: $pushMessage")
        }
        PaySdk.init(
            this,
            PayConfig(
                debug = true,
                reportEnabled = true,
                pushConfig = PushConfig("example-push-key", "example-push-secret", pushHandler),
                baseUrl = PAY_SERVER
            )
        )
    }

    companion object {
        const val PAY_SERVER = "http://127.0.0.1:18080"
        const val REPORT_SERVER = "http://127.0.0.1:18081"
    }
}
