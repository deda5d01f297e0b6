/*
 * Runs the pay SDK under Robolectric against the stub pay and report servers that PayTestBase
 * starts before each test. Each test calls PaySdk, sets the PayServer's public fields to steer the
 * next answers, and then waits on the paused main looper. The waits often advance the clock inside
 * the check. The tests then assert on dialogs, toasts, started activities, callbacks or the
 * servers' counters. Init leaves its startup task queued until a wait first idles the looper, so
 * the order of login, waiting and assertions decides what each test sees.
 */
package app.pay.core

import android.app.Activity
import android.content.pm.PackageInfo
import androidx.appcompat.app.AppCompatActivity
import app.oblano.OblaNoSdk
import app.oblano.ReportPrefs
import app.oblano.advance
import app.oblano.waitUntil
import app.pay.push.PushMessage
import com.tools.pay.PayApiClient
import com.tools.pay.PayCoin
import kotlinx.coroutines.runBlocking
import app.oblano.DeviceIdHelper
import model.Sku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.push.PushService

@RunWith(RobolectricTestRunner::class)
class PaySdkTest : PayTestBase() {

    /**
     * Makes Alipay appear installed to the shadow package manager, which the cycle-signing tests
     * need; missingPaymentAppsAndOrdersFail relies on it being absent.
     */
    private fun installAlipay() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })

    /**
     * Reads the started activity's data URI and consumes it, so the next call waits for a new one;
     * the !! fails the test if that intent has no data.
     */
    private fun awaitSignPage(): String {
        waitUntil("sign page opened") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.dataString!!
    }

    @Test
    fun initRunsStartupTaskStartsReportingAndRegistersPush() {
        // The startup task is still queued on the paused main looper: a first open signs out.
        assertTrue(runBlocking { PaySdk.login("alice", "secret") })
        // Set after login so the check below proves the startup task fetched coins from the server
        // when it ran.
        pay.coin = 45
        // This first wait idles the looper, so the queued startup task runs only now; its
        // first-open sign-out is why the session from the successful login is gone afterwards.
        waitUntil("coins and first open") { PayCoin.coin == 45 && !FirstOpenState.isFirstOpen }
        assertFalse(PayApiClient.isLoggedIn())
        assertNull(PaySdk.stateFlow.value)
        waitUntil("init config requested") { report.count("/einit") == 1 }
        assertEquals(DeviceIdHelper.deviceId(app), OblaNoSdk.getInstance().userId)
        assertEquals("push-key", PushService.registration("push-key").appKey)

        // In another process only push registers.
        ReportPrefs.processName = "com.tools.pay:remote"
        // The process name marks a secondary process, and the config carries a new push key. The
        // advance and the sleep give any report request time to reach the stub server, so an
        // /einit count still at 1 shows reporting did not start again.
        PaySdk.init(app, PaySdk.payConfig.copy(pushConfig = PushConfig("other-key", "s", null)))
        advance(1)
        Thread.sleep(200)
        assertEquals(1, report.count("/einit"))
        assertEquals("other-key", PushService.registration("other-key").appKey)
    }

    @Test
    fun loginKeepsTheTokenForTheUserState() {
        // The stub answers a wrong password with code 401 and no token, so no session may remain.
        assertFalse(runBlocking { PaySdk.login("alice", "wrong") })
        assertFalse(PayApiClient.isLoggedIn())
        login()
        assertTrue(PayApiClient.isLoggedIn())
        // The nickname is changed after login, so the expected "Alice" shows that fetchUserState
        // fetched fresh data and published it to stateFlow.
        pay.nickname = "Alice"
        val user = runBlocking { PaySdk.fetchUserState() }!!
        assertEquals("alice", user.userId())
        assertEquals("Alice", PaySdk.stateFlow.value!!.nickname())
    }

    @Test
    fun skuConfigAndList() {
        assertEquals("vip_month", runBlocking { PaySdk.fetchSkuConfig() }!!.values["defaultSku"])
        // The skus array is expected in the server's order. In these tests a second Sku argument
        // of 1 goes through Alipay and 0 through WeChat.
        assertEquals(listOf(Sku("vip_month", 1), Sku("vip_life", 1), Sku("vip_year_wx", 0)), runBlocking { PaySdk.fetchSkuList() })
    }

    @Test
    fun signStatusFollowsTheServer() {
        assertEquals(0, runBlocking { PaySdk.getUserInfo() }!!.status)
        pay.signed = true
        assertEquals(1, runBlocking { PaySdk.getUserInfo() }!!.status)
    }

    @Test
    fun failedCallsGiveNullOrEmpty() {
        // With the server stopped, every call fails at the transport; each is expected to return
        // null, empty or false, without throwing out of runBlocking.
        pay.stop()
        runBlocking {
            assertNull(PaySdk.fetchSkuConfig())
            assertTrue(PaySdk.fetchSkuList().isEmpty())
            assertNull(PaySdk.getUserInfo())
            assertNull(PaySdk.fetchUserState())
            assertTrue(PaySdk.fetchSubscribeRecord().isEmpty())
            // unsubscribe still returns an object on failure; only its status is null.
            assertNull(PaySdk.unsubscribe().status)
            assertFalse(PaySdk.login("alice", "secret"))
        }
    }

    @Test
    fun aliPayUnpaidAnswerShowsFailure() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Alipay is not installed, yet the order is still created, and the dialog shows a plain
        // payment failure rather than a not-installed one.
        PaySdk.pay(activity, Sku("vip_life", 1))
        assertEquals("支付失败", dialogMessage())
        assertEquals(listOf("vip_life"), pay.orders)
    }

    @Test
    fun aliCycleSigningOnAFragmentActivity() {
        installAlipay()
        login()
        runBlocking { PaySdk.fetchUserState() }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        PaySdk.pay(controller.get(), Sku("vip_month", 1))
        // order=1 because the stub numbers orders by the size of its orders list after adding, and
        // this is this server's first order.
        assertTrue(awaitSignPage().startsWith(pay.url() + "/sign?order=1"))
        // The user signs on the sign page, then comes back.
        pay.signed = true
        pay.payState = 1
        // Pausing and resuming stands for coming back from the sign page. The wait advances the
        // clock on each pass, so delayed status checks fall due.
        controller.pause().resume()
        waitUntil("success toast") { advance(1); ShadowToast.getTextOfLatestToast() == "签约成功" }
        assertEquals(1, PaySdk.stateFlow.value!!.payState)
        assertTrue(ReportPrefs.hasEventHappened("pay_sign_suc"))
    }

    @Test
    fun aliCycleSigningOnAPlainActivity() {
        installAlipay()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        var failure: Pair<Int, String>? = null
        PaySdk.pay(controller.get(), Sku("vip_month", 1), payFail = { _, code, msg -> failure = code to msg })
        awaitSignPage()
        // Coming back while the server is still unsigned must end in the failure callback with -4.
        // Because payFail is given, no dialog may appear.
        controller.pause().resume()
        waitUntil("failure callback") { advance(1); failure != null }
        assertEquals(-4 to "签约失败", failure)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With signing done, the success callback gets 0 instead of the toast.
        pay.signed = true
        var success: Int? = null
        PaySdk.pay(controller.get(), Sku("vip_month", 1), paySuccess = { _, code -> success = code })
        awaitSignPage()
        controller.pause().resume()
        waitUntil("success callback") { advance(1); success != null }
        assertEquals(0, success)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingPaymentAppsAndOrdersFail() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PaySdk.pay(activity, Sku("vip_year_wx", 0))
        assertEquals("支付失败：未安装微信", dialogMessage())
        // Dismissed so the next dialog can be told apart by identity, since the old one stays the
        // latest until a new one shows.
        val first = latestDialog().apply { dismiss() }
        PaySdk.pay(activity, Sku("vip_month", 1))
        waitUntil("second dialog") { latestDialog() !== first }
        assertEquals("支付失败：未安装支付宝", dialogMessage())
        val second = latestDialog()

        var failure: Pair<Int, String>? = null
        PaySdk.pay(activity, Sku("no_such_sku", 1), payFail = { _, code, msg -> failure = code to msg })
        waitUntil("failure callback") { failure != null }
        // The stub answers an unknown SKU with code 404, which the SDK reports as -3.
        assertEquals(-3 to "支付失败：订单创建失败", failure)
        // With payFail given, no new dialog appears, so the latest is still the same instance.
        assertTrue(latestDialog() === second)
    }

    @Test
    fun pushMessagesReachTheHandler() {
        assertTrue(PushService.post("push-key", "push-secret", "title", "text", false))
        assertTrue(PushService.post("push-key", "push-secret", "sale", "now", true))
        // A wrong secret delivers nothing, so exactly two messages arrive. The stub routes the
        // clicked flag to onPushClicked and all others to onPushReceived.
        assertFalse(PushService.post("push-key", "wrong", "x", "y", true))
        waitUntil("messages") { received.size + clicked.size == 2 }
        assertEquals(listOf(PushMessage("title", "text")), received)
        assertEquals(listOf(PushMessage("sale", "now")), clicked)
    }
}
