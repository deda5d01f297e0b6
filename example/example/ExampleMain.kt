/*
 * Stub servers run for the whole class on the fixed ports named by ExampleApp's PAY_SERVER and
 * REPORT_SERVER, so the SDK init in the application reaches them. The test then drives the SDK one
 * step at a time. After each asynchronous step it calls waitUntil, so the screen is read only once
 * the startup task, the user's state and the report config have arrived.
 */
package example

import android.view.View
import android.widget.TextView
import app.oblano.waitUntil
import app.pay.core.PayManager
import app.pay.core.PaySdk
import com.tools.pay.R
import com.tools.pay.ui.SubInfoActivity
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.push.PushService
import stubs.server.PayServer
import stubs.server.ReportServer

/**
 * Runs the example host under Robolectric: starts the stub servers, lets ExampleApp init the SDK,
 * signs in, opens the subscription screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleMain {
    companion object {
        private lateinit var pay: PayServer
        private lateinit var report: ReportServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            // run() signs in with the account added here; a different name or password would make
            // the login print false.
            pay = PayServer(18080).apply { start(); addAccount("demo", "demo-password") }
            report = ReportServer(18081).apply { start() }
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            pay.stop()
            report.stop()
        }
    }

    @Test
    fun run() {
        println("SKUs: " + runBlocking { PaySdk.fetchSkuList() })
        // Waits until every child coroutine of the SDK's scope has finished, so the login below
        // does not race the startup work.
        waitUntil("the startup task") { PayManager.scope.coroutineContext.job.children.none() }
        println("signed in: " + runBlocking { PaySdk.login("demo", "demo-password") })
        // setup() takes the activity through create, start and resume, which starts its first load
        // of the user's state.
        val screen = Robolectric.buildActivity(SubInfoActivity::class.java).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        waitUntil("the user's state") { text(R.id.name) == "ID：demo" }
        // Uses the same key and secret as ExampleApp's PushConfig, so the host's handler gets this
        // push. The final false makes it arrive as received, not clicked.
        PushService.post("example-push-key", "example-push-secret", "会员特惠", "今日开通立减", false)
        // Runs the main-thread tasks queued so far, such as the push delivery.
        ShadowLooper.idleMainLooper()
        waitUntil("the report SDK's init config") { report.count("/einit") > 0 }
        println("subscription screen:")
        println("  name:         " + text(R.id.name))
        println("  status:       " + text(R.id.date))
        println("  VIP badge:    " + if (screen.findViewById<View>(R.id.vip_badge).visibility == View.VISIBLE) "shown" else "hidden")
        // The cancel button is enabled only when the user info's status is 1, as
        // RefreshSubInfoAction sets it.
        println("  buttons:      " + text(R.id.sub_list) + " / " + text(R.id.cancel_sub) +
            if (screen.findViewById<View>(R.id.cancel_sub).isEnabled) " (enabled)" else " (disabled)")
        println("report server: " + report.requests)
    }
}
