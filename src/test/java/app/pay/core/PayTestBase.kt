/*
 * Before each test, clears the report SDK's process-wide state and PayManager's static fields,
 * which outlive each test's application. It then starts the stub pay and report servers, points
 * reporting at the report server and inits PaySdk in debug mode. The push handler and the avatar
 * loader given to init record into lists that tests read. Both servers are stopped after each
 * test. The helpers read the newest dialog, either waiting for it to show or not, and sign in.
 */
package app.pay.core

import android.app.AlertDialog
import android.app.Application
import android.widget.ImageView
import app.oblano.FunSdk
import app.oblano.resetReportSdk
import app.oblano.waitUntil
import app.pay.push.PushMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.PayServer
import stubs.server.ReportServer

/** Starts the stub servers and inits the SDK as a host's Application does. */
abstract class PayTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var pay: PayServer
    protected lateinit var report: ReportServer
    protected val received = mutableListOf<PushMessage>()
    protected val clicked = mutableListOf<PushMessage>()
    protected val avatars = mutableListOf<ImageView>()

    @Before
    fun startHost() {
        // Must come before init, since the previous test's handler, prefs and database helper
        // would otherwise carry over.
        resetReportSdk()
        PayManager.userInfoState.value = null
        PayManager.wxApi = null
        pay = PayServer(0).apply { start(); addAccount("alice", "secret") }
        report = ReportServer(0).apply { start() }
        // Set before init so the startup reporting and the /einit request go to this test's
        // server.
        FunSdk.serverUrl = report.url()
        val handler = object : PushMessageHandler {
            override fun onPushReceived(pushMessage: PushMessage) { received += pushMessage }
            override fun onPushClicked(pushMessage: PushMessage) { clicked += pushMessage }
        }
        PaySdk.init(app, PayConfig(debug = true, pushConfig = PushConfig("push-key", "push-secret", handler),
            uiBridge = UiBridge(loadAvatar = { avatars += it }), baseUrl = pay.url()))
    }

    @After
    fun stopHost() {
        pay.stop()
        report.stop()
        FunSdk.serverUrl = null
    }

    /** The message of the newest dialog once one is showing. */
    protected fun dialogMessage(): String {
        // Waits for a showing dialog, since dialogs are shown from asynchronous results;
        // latestDialog below does not wait and may return null or an old dialog.
        waitUntil("a dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    protected fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Signs in as on a later start, so the queued startup task keeps the session. */
    protected fun login() {
        FirstOpenState.isFirstOpen = false
        assertTrue(runBlocking { PaySdk.login("alice", "secret") })
    }
}
