/*
 * Holds the application context and config that init stores, and exposes login, SKU, subscription
 * and user-state calls plus the payment flow. Every member that reads context or payConfig needs
 * init to have run first, since both are lateinit. pay creates an order, hands it to
 * PayManager.callPay and turns the result code into a success path or a failure path. The success
 * path updates PayManager.userInfoState and refreshes the user info. Loading-dialog state is
 * shared between showLoadingDialog and dismissLoadingDialog.
 */
package app.pay.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.tools.pay.PayApiClient
import com.tools.pay.PayPush
import com.tools.pay.R
import com.tools.pay.SkuConfigCallback
import com.tools.pay.SkuListCallback
import com.tools.pay.SubscribeRecordCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.oblano.DeviceIdHelper
import model.Sku
import model.SkuConfig
import model.SignStatus
import model.SubscribeRecord
import model.UserInfo
import response.SubscribeResponse
import okhttp3.Request
import app.oblano.OblaNoSdk
import app.oblano.ReportPrefs
import reportsdk.ReportSdkHelper

/**
 * 支付 SDK 门面 - 极简接入
 *
 * 使用方式:
 * ```kotlin
 * // Application 中初始化
 * PaySdk.init(this, payConfig)
 *
 * PaySdk.pay(activity, sku, { sku, code -> }, { sku, code, msg -> })
 * PaySdk.stateFlow.collect { userInfo -> }
 * ```
 */
@SuppressLint("StaticFieldLeak")
object PaySdk {
    
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var payConfig: PayConfig

    fun getContext(): Context = context
    
    /** 初始化 SDK */
    fun init(context: Context, payConfig: PayConfig) {
        // Keeps only the application context, so this singleton never holds on to an Activity
        // passed in.
        this.context = context.applicationContext
        Logger.debug = payConfig.debug
        this.payConfig = payConfig
        // The startup task and reporting run only in the main process, but push registration below
        // runs in every process that calls init.
        if (ReportPrefs.isMainProcess(context, null)) {
            PayManager.scope.launch { StartupInitTask.start(this) }

            if (payConfig.reportEnabled)
                OblaNoSdk.getInstance().start(context, DeviceIdHelper.deviceId(context), ReportSdkHelper.reportKey(context))

        }
        payConfig.pushConfig?.let { config ->
            PayPush.register(context, config.appKey, config.messageSecret, config.pushMessageHandler)
        }
    }
    
    /** 登录 */
    suspend fun login(name: String, pwd: String): Boolean = PayApiClient.login(name, pwd)
    
    /** 监听用户信息状态变化 */
    val stateFlow = PayManager.userInfoState
    
    /** 获取SKU配置 */
    suspend fun fetchSkuConfig(): SkuConfig? = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url("${PayApiClient.baseUrl()}/api/v1/sku/config").get().build()
        // The coroutine stays suspended until SkuConfigCallback resumes cont from OkHttp's
        // callback thread.
        PayApiClient.httpClient().newCall(request).enqueue(SkuConfigCallback(cont))
    }
    
    /** 获取SKU列表 */
    suspend fun fetchSkuList(): List<Sku> = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url("${PayApiClient.baseUrl()}/api/v1/sku/skuAll").get().build()
        PayApiClient.httpClient().newCall(request).enqueue(SkuListCallback(cont))
    }

    /**
     * Returns the sign status from PayApiClient.fetchSignStatus, not a UserInfo.
     */
    suspend fun getUserInfo(): SignStatus? = PayApiClient.fetchSignStatus()

    suspend fun fetchSubscribeRecord(): List<SubscribeRecord?>  = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url("${PayApiClient.baseUrl()}/api/v1/user/subscribe/record").get().build()
        PayApiClient.httpClient().newCall(request).enqueue(SubscribeRecordCallback(cont))
    }

    
    suspend fun fetchUserState(): UserInfo? = PayManager.fetchUserInfo()

    /**
     * A single cached dialog, used only when uiBridge supplies no showLoading or hideLoading
     * lambda.
     */
    private var loadingDialog: LoadingDialog? = null
    
    fun showLoadingDialog(activity: Activity) {
        // The fallback runs only when the bridge or its lambda is null; a lambda that returns Unit
        // is non-null, so the fallback is skipped.
        payConfig.uiBridge?.showLoading?.invoke(activity) ?: run {
            // Reuses an existing dialog, which stays bound to the Activity it was built with until
            // dismissLoadingDialog clears it.
            if (loadingDialog == null) loadingDialog = LoadingDialog(activity)
            loadingDialog?.show()
        }
    }
    
    fun dismissLoadingDialog(activity: Activity) {
        payConfig.uiBridge?.hideLoading?.invoke(activity) ?: run {
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    /**
     * Shared failure path: it dismisses loading first, then calls the callback, or shows a default
     * OK dialog with info when the callback is null.
     */
    fun <T> onPayFailed(activity: Activity, item: T, info: String, code: Int, callback: ((T, Int, String) -> Unit)?) {
        Logger.log("pay onPayFailed $code")
        dismissLoadingDialog(activity)
        callback?.invoke(item, code, info) ?: run {
            PayDialogBuilder(activity).setMessage(info)
                .setPositiveButton(activity.getString(R.string.ok), null).show()
        }
    }

    
    /**
     * 开始支付
     * @param activity 上下文
     * @param sku 商品信息
     * @param paySuccess 成功回调（null 则使用默认）
     * @param payFail 失败回调（null 则显示默认错误对话框）
     */
    fun pay(
        activity: Activity,
        sku: Sku,
        paySuccess: ((Sku, Int) -> Unit)? = null,
        payFail: ((Sku, Int, String) -> Unit)? = null
    ) {
        Logger.log("pay $sku")

        PayManager.scopeFor(activity).launch {
            showLoadingDialog(activity)

            // A null order ends the flow with code -3 before any payment channel is called.
            val order = PayApiClient.createOrder(sku.code)
            if (order == null) {
                onPayFailed(activity, sku, activity.getString(R.string.pay_sdk_failed_to_pay_no_order), -3, payFail)
                return@launch
            }

            // Result 0 reports code 1 to paySuccess and falls back to onPaySuccess. Result 1 is
            // counted as a sign success, reports code 0 and falls back to onSignSuccess.
            when (val result = PayManager.callPay(activity, order, sku.payChannel)) {
                0 -> {
                    Stats.event("pay_suc")
                    // Sets payState locally before the server refresh; if the state value is null
                    // it stays null.
                    PayManager.userInfoState.value = PayManager.userInfoState.value?.copy(payState = 1)
                    dismissLoadingDialog(activity)
                    // Awaits fetchUserState on IO and discards its result, so the success callback
                    // runs only after the refresh finishes.
                    withContext(Dispatchers.IO) {
                        fetchUserState()
                    }
                    paySuccess?.invoke(sku, 1) ?: onPaySuccess()
                }
                1 -> {
                    Stats.event("pay_suc")
                    Stats.event("pay_sign_suc")
                    PayManager.userInfoState.value = PayManager.userInfoState.value?.copy(payState = 1)
                    dismissLoadingDialog(activity)
                    withContext(Dispatchers.IO) {
                        fetchUserState()
                    }
                    paySuccess?.invoke(sku, 0) ?: onSignSuccess()
                }
                else -> {
                    // Maps codes to messages: -2 means the user cancelled, -4 means signing
                    // failed, and -10 means the channel app is missing. For example, payChannel 1
                    // with -10 puts the Alipay app name into the message. Every other code gets
                    // the generic text.
                    val failMsg = when (result) {
                        -2 -> context.getString(R.string.pay_sdk_failed_to_pay_user_cancel)
                        -4 -> context.getString(R.string.pay_sdk_failed_to_sign)
                        -10 -> context.getString(R.string.pay_sdk_failed_not_install,getChannelAppName(sku.payChannel))
                        else -> context.getString(R.string.pay_sdk_failed_to_pay)
                    }
                    onPayFailed(activity, sku, failMsg, result, payFail)
                }
            }
        }
    }

    fun getChannelAppName(payChannel: Int): String {
        // Channel 0 maps to the WeChat app string and 1 to the Alipay app string. Any other
        // channel yields an empty string, so the not-installed message then has a blank name.
        return when (payChannel) {
            0 -> {
                context.getString(R.string.pay_sdk_wx_app)
            }
            1 -> {
                context.getString(R.string.pay_sdk_alipay_app)
            }
            else -> {
                ""
            }
        }
    }

    /** 取消订阅 */
    suspend fun unsubscribe(): SubscribeResponse = suspendCancellableCoroutine { cont ->
        val url = "${PayApiClient.baseUrl()}/api/v1/sku/payment/unsubscribe"

        // The unsubscribe request is a POST whose form body has no fields.
        val formBody = RequestBodies.form(emptyMap())
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()

        // UnsubscribeCallback resumes cont with the parsed SubscribeResponse.
        PayApiClient.httpClient().newCall(request).enqueue(UnsubscribeCallback(cont))
    }
    
    internal fun onPaySuccess() {
        Toaster.show(R.string.pay_sdk_pay_success)
    }

    internal fun onSignSuccess() {
        Toaster.show(R.string.pay_sdk_sign_success)
    }

    internal fun openAlipay() {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.data = android.net.Uri.parse("alipays://platformapi/startapp?appId=20000024")
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            // no app can handle the intent: ignore
        }
    }
}
