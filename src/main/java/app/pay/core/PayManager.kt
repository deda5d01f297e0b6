/*
 * Starts Alipay or WeChat payments and suspends the caller until a single result code arrives
 * through a shared flow. callPay creates a fresh replaying flow for each payment and launches the
 * payment app. It then collects that flow in a scope tied to the activity and returns the first
 * value. onPayResult and pollSignResult push codes into that flow. The flow and the Alipay
 * lifecycle observer are object-wide state, so each callPay replaces whatever an earlier call had
 * set. fetchUserInfo separately loads the user profile and publishes it through userInfoState and
 * FirstOpenState.
 */
package app.pay.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tools.pay.PayApiClient
import com.tools.pay.UserInfoCallback
import com.tools.pay.openAliCyclePaySignPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import model.Order
import model.UserInfo
import okhttp3.Request

internal object PayManager {
    /**
     * Created on the first WeChat payment with that order's appId and reused afterwards, so later
     * orders keep that first registration.
     */
    internal var wxApi: IWXAPI? = null
    /**
     * Fallback scope on the main dispatcher, used for activities that are not a FragmentActivity;
     * nothing here cancels it, so its coroutines outlive any activity.
     */
    internal val scope: CoroutineScope = MainScope()
    /**
     * Non-null only while a payment is awaited; replay = 1 keeps a code that was emitted before
     * collection started, and the collector sets this back to null after the first value.
     */
    private var payResultFlow: MutableSharedFlow<Int>? = null
    /**
     * Kept so that a later call, or unregisterAliLifecycle, can detach the observer registered for
     * activities that are not fragment activities.
     */
    private var aliLifecycleCallbacks: ActivityLifecycleObserver? = null
    /**
     * Holds null until fetchUserInfo first completes, then whatever that call returned, null
     * included.
     */
    val userInfoState = MutableStateFlow<UserInfo?>(null)

    fun unregisterAliLifecycle(activity: Activity) {
        aliLifecycleCallbacks?.let((activity.applicationContext as Application)::unregisterActivityLifecycleCallbacks)
        aliLifecycleCallbacks = null
    }

    /**
     * A FragmentActivity gets its lifecycleScope, so work launched there stops when the activity
     * is destroyed; any other activity shares the main scope.
     */
    fun scopeFor(activity: Activity): CoroutineScope {
        return when (activity) {
            is androidx.fragment.app.FragmentActivity -> activity.lifecycleScope
            else -> scope
        }
    }

    /**
     * Checks the sign status three times, one second apart, for about three seconds in total, and
     * never stops early, so signResult ends true if any check saw status 1. It then emits 1 or -4,
     * which is dropped when no payment is pending.
     */
    suspend fun pollSignResult() {
        var signResult = false
        Logger.log("next resume happen, start check subscribe info")
        for (i in 0..2) {
            delay(1000)
            Logger.log("loop check subscribe info, retry count $i")
            PayApiClient.fetchSignStatus()?.status?.let {
                if (it == 1) { // 签约状态 1、已签约
                    Logger.log("loop check subscribe info, sign success")
                    signResult = true
                }
            }
        }
        Logger.log("loop finish, signResult is $signResult")
        payResultFlow?.tryEmit(if (signResult) 1 else -4)
    }

    /** Ends the pending payment's wait with a payment app's answer. */
    fun onPayResult(code: Int) {
        // tryEmit never suspends, and DROP_OLDEST makes it succeed even when the buffer is full;
        // when the flow is null, the code is discarded.
        payResultFlow?.tryEmit(code)
    }

    /**
     * Returns the first code emitted for this payment. It returns -10 early when the payment app
     * is missing and -1 for an unknown channel. It also returns -1 when the wait ends without any
     * value.
     */
    suspend fun callPay(activity: Activity, payReq: Order, payChannel: Int): Int {
        Logger.log("callPay payChannel $payChannel")
        when (payChannel) {
            1 -> { // Alipay
                // For cycle orders, the URL from getAliPayParams is opened as a view intent, and
                // the result must later arrive through the flow.
                if (payReq.isCycle) {
                    val packageInfo = try {
                        PaySdk.getContext().packageManager.getPackageInfo(
                            "com.eg.android.AlipayGphone",
                            0
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                    // -10: payment app not installed
                    packageInfo ?: return -10
                    val signUrl = payReq.getAliPayParams()
                    // Removes any observer left from an earlier cycle payment before a new one may
                    // be registered.
                    unregisterAliLifecycle(activity)
                    payResultFlow = MutableSharedFlow(
                        replay = 1,
                        extraBufferCapacity = 1,
                        onBufferOverflow = BufferOverflow.DROP_OLDEST
                    )
                    when (activity) {
                        is androidx.fragment.app.FragmentActivity -> {
                            activity.lifecycleScope.launch { activity.openAliCyclePaySignPage() }
                        }
                        else -> {
                            aliLifecycleCallbacks =
                                ActivityLifecycleObserver(activity).also {
                                    (activity.applicationContext as Application).registerActivityLifecycleCallbacks(it)
                                }
                        }
                    }
                    try {
                        val uri = Uri.parse(signUrl)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // NEW_TASK lets the intent start from PaySdk.getContext() even when that
                        // context is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        PaySdk.getContext().startActivity(intent)
                    } catch (e: Exception) {
                        // A failed launch ends the wait at once: the replayed -1 is collected
                        // immediately.
                        payResultFlow?.tryEmit(-1)
                    }
                } else {
                    val payParams = payReq.getAliPayParams()
                    Logger.log("callPay payByAli")
                    payResultFlow = MutableSharedFlow(
                        replay = 1,
                        extraBufferCapacity = 1,
                        onBufferOverflow = BufferOverflow.DROP_OLDEST
                    )
                    scopeFor(activity).launch { activity.payByAli(payParams) }
                }
            }

            0 -> { // WeChat Pay
                if (wxApi == null) {
                    payReq.appId.let {
                        wxApi =
                            WXAPIFactory.createWXAPI(PaySdk.getContext(), it, false).also { api ->
                                api.registerApp(it)
                            }
                    }
                }
                // Returns -10 before any flow is created, so no wait begins.
                if (wxApi?.isWXAppInstalled != true) {
                    return -10
                }
                Logger.log("callPay payByWx")
                payResultFlow = MutableSharedFlow(
                    replay = 1,
                    extraBufferCapacity = 1,
                    onBufferOverflow = BufferOverflow.DROP_OLDEST
                )
                val req = PayReq()
                req.appId = payReq.appId
                req.partnerId = payReq.partnerId
                req.prepayId = payReq.prepayId
                req.packageValue = payReq.packageValue
                req.nonceStr = payReq.nonceStr
                req.timeStamp = payReq.timeStamp
                req.sign = payReq.sign
                // sendReq's return value is ignored; the result comes only from a later emit into
                // the flow.
                wxApi?.sendReq(req)
            }

            else -> {
                Logger.log("callPay payChannel not found")
                return -1
            }
        }

        Logger.log("callPay payResultFlow $payResultFlow")

        // Stays -1 when no flow exists at this point, or when the collecting job is cancelled
        // before any value arrives.
        var payResult: Int = -1
        payResultFlow.let {
            if (it != null) {
                Logger.log("callPay waiting")
                // Collection runs in a child job so that cancel() can end the otherwise endless
                // collect after one value, and join suspends callPay until then. If the activity's
                // lifecycleScope is cancelled first, join returns and payResult is still -1.
                val job = scopeFor(activity).launch {
                    payResultFlow?.collect { result ->
                        Logger.log("callPay payResult collect $result")
                        payResult = result
                        // Clearing the field turns later onPayResult and pollSignResult emits into
                        // no-ops until the next callPay.
                        payResultFlow = null
                        cancel()
                    }
                }
                job.join()
            } else {
                Logger.log("callPay return payResult")
            }
        }
        return payResult
    }


    /**
     * Wraps an OkHttp enqueue in a suspendCancellableCoroutine that UserInfoCallback resumes. The
     * result is then stored in userInfoState, and isFirstOpen is set, becoming false when the
     * result is null.
     */
    suspend fun fetchUserInfo(): UserInfo? {
        return suspendCancellableCoroutine<UserInfo?> {
            val builder = Request.Builder()
                .url(PayApiClient.baseUrl() + "/api/v1/user/info")
                .get()
            PayApiClient.httpClient()
                .newCall(builder.build())
                .enqueue(UserInfoCallback(it))
        }.also {
            userInfoState.value = it
            FirstOpenState.isFirstOpen = it?.isFirstOpen() == true
        }
    }

}
