/*
 * Drives the SDK's screens (subscription info and the records list) and the WeChat answer
 * activity, with the stub servers from PayTestBase. Each test sets PayServer fields, opens an
 * activity and waits until the views show the server's answer, since data loads asynchronously and
 * appears only as the looper idles. The cancel helper runs the confirm-then-outcome dialog pair
 * that each unsubscribe case shares, and returns the outcome text for the test to check.
 */
package com.tools.pay.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.oblano.waitUntil
import app.pay.core.PayManager
import app.pay.core.PaySdk
import app.pay.core.PayTestBase
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tools.pay.R
import model.Sku
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest : PayTestBase() {

    private fun openInfo() = Robolectric.buildActivity(SubInfoActivity::class.java).setup().get()

    private fun SubInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SubInfoActivity.cancelEnabled() = findViewById<View>(R.id.cancel_sub).isEnabled

    /** Confirms the cancel dialog and returns the outcome dialog's message. */
    private fun cancel(activity: SubInfoActivity): String {
        activity.findViewById<View>(R.id.cancel_sub).performClick()
        assertEquals(activity.getString(R.string.pay_sdk_cancel_sub_desc), dialogMessage())
        val confirm = latestDialog()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for a new dialog instance, because until the outcome arrives dialogMessage would
        // still return the confirm dialog.
        waitUntil("outcome dialog") { latestDialog() !== confirm }
        return dialogMessage()
    }

    @Test
    fun guestScreenAndBack() {
        val activity = openInfo()
        // With no login, user info comes back with null data, so the guest name shows; a non-empty
        // avatars list shows the UiBridge loadAvatar was called.
        waitUntil("guest rendered") { activity.text(R.id.name) == "游客" && avatars.isNotEmpty() }
        assertEquals("未开通会员", activity.text(R.id.date))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vip_badge).visibility)
        assertFalse(activity.cancelEnabled())
        activity.findViewById<View>(R.id.back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vipWithExpiryAndWholeLifeVip() {
        login()
        pay.payState = 1
        pay.expireDate = "2027-01-01"
        val activity = openInfo()
        waitUntil("vip rendered") { activity.text(R.id.date) == "到期时间  2027-01-01" }
        assertEquals("ID：alice", activity.text(R.id.name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vip_badge).visibility)

        pay.wholeLife = true
        pay.nickname = "Alice"
        // Reloads on the open activity, which picks up the changed server fields without
        // recreating it.
        SubInfoActivity.loadData(activity)
        waitUntil("whole-life rendered") { activity.text(R.id.date) == "终身会员" }
        assertEquals("ID：Alice", activity.text(R.id.name))
    }

    @Test
    fun cancelSubscriptionOutcomes() {
        pay.signed = true
        val activity = openInfo()
        waitUntil("cancel enabled when signed") { activity.cancelEnabled() }
        // While signed, the stub answers code "0" and clears signed, so confirming the outcome
        // reloads into a state with cancel disabled.
        assertEquals("已取消订阅", cancel(activity))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("reloaded: no longer signed") { !activity.cancelEnabled() }

        pay.signed = true
        // When pending, the stub answers code H4041 and leaves signed set. The test clears it by
        // hand before dismissing, so the reload after dismissal sees an unsigned user.
        pay.unsubscribePending = true
        SubInfoActivity.loadData(activity)
        waitUntil("signed again") { activity.cancelEnabled() }
        assertEquals("取消订阅处理中，请稍后查看", cancel(activity))
        pay.signed = false
        latestDialog().dismiss()
        waitUntil("reloaded after pending") { !activity.cancelEnabled() }

        pay.unsubscribePending = false
        // Neither pending nor signed gives code H4040, the failure outcome whose negative button
        // opens Alipay.
        assertEquals("取消订阅失败，请在支付宝中取消", cancel(activity))
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("Alipay opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("alipays://platformapi/startapp?appId=20000024", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun recordsOpenFromInfoAndList() {
        val info = openInfo()
        info.findViewById<View>(R.id.sub_list).performClick()
        // The same intent is reused for both launches below, which differ only in the records the
        // server holds.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SubRecordActivity::class.java.name, intent.component!!.className)

        val empty = Robolectric.buildActivity(SubRecordActivity::class.java, intent).setup().get()
        waitUntil("empty view") { empty.findViewById<View>(R.id.empty).visibility == View.VISIBLE }

        // One record and one JSON null; an expected item count of 1 means the null entry must be
        // skipped.
        pay.records = JSONArray().put(JSONObject().put("title", "连续包月会员").put("order", "A001")).put(JSONObject.NULL)
        val list = Robolectric.buildActivity(SubRecordActivity::class.java, intent).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // childCount is checked too, so that the row is laid out before getChildAt(0) reads it.
        waitUntil("records listed") { recycler.adapter?.itemCount == 1 && recycler.childCount == 1 }
        assertEquals("连续包月会员", recycler.getChildAt(0).findViewById<TextView>(R.id.sub_title).text)
        assertEquals("A001", recycler.getChildAt(0).findViewById<TextView>(R.id.order).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)
        list.findViewById<View>(R.id.back).performClick()
        assertTrue(list.isFinishing)
    }

    @Test
    fun wechatAnswerEndsTheWaitingPayment() {
        // Makes WeChat appear installed, so the SDK sends the request through the WeChat API
        // instead of failing.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PaySdk.pay(activity, Sku("vip_year_wx", 0))
        waitUntil("request sent to WeChat") { PayManager.wxApi != null && pay.orders.isNotEmpty() }

        // Per the WeChat open SDK, errCode 0 is a successful payment.
        val bundle = android.os.Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) }
        val content = "weixin://pay"
        // Builds the answer as WeChat would deliver it. The checksum is computed with the open
        // SDK's own function over the same content, SDK version and package, so changing any of
        // them means computing it again.
        val answer = Intent(app, RealWXEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, 1, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", 5)
        val entry = Robolectric.buildActivity(RealWXEntryActivity::class.java, answer).setup().get()
        // The entry activity finishes right after handling the answer, and the success toast
        // follows.
        assertTrue(entry.isFinishing)
        waitUntil("paid toast") { ShadowToast.getTextOfLatestToast() == "支付成功" }
    }
}
