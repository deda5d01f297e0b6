/*
 * Cancels the user's subscription and then shows one of three dialogs depending on the status that
 * PaySdk.unsubscribe returns. A loading dialog stays up while the call runs. When the dialog for
 * the first or second outcome is dismissed, SubInfoActivity.loadData reloads the activity. The
 * third dialog instead offers a button that opens Alipay.
 */
package app.pay.core

import android.content.DialogInterface
import android.view.View
import com.tools.pay.R
import com.tools.pay.ui.SubInfoActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Because the class implements the suspend (CoroutineScope) -> Unit function type, an instance can
 * be passed wherever such a block is expected; invoke ignores the scope it receives.
 */
class CancelSubscribeAction(private val activity: SubInfoActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        PaySdk.showLoadingDialog(activity)
        val result = PaySdk.unsubscribe()
        // The loading dialog is dismissed before any branch is chosen, so it also closes when
        // unsubscribe returns null.
        PaySdk.dismissLoadingDialog(activity)
        when {
            result?.status?.isSubscribed() == true -> {
                PayDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.pay_sdk_cancel_sub_suc))
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .also { builder ->
                        builder.setOnDismissListener { onSuccessDismissed(activity, it) }
                    }
                    .show()
            }

            // This branch is reached only when the status does not report a subscription; this
            // exact code string selects the in-progress message.
            result?.status?.code == "H4041" -> {
                PayDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.pay_sdk_cancel_sub_doing))
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .also { builder ->
                        builder.setOnDismissListener { onPendingDismissed(activity, it) }
                    }
                    .show()
            }

            else -> {
                // This branch covers a null result, a null status and every other status code;
                // only this dialog offers the button that opens Alipay.
                PayDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.pay_sdk_cancel_sub_fail))
                    .setNegativeButton(activity.getString(R.string.pay_sdk_open_alipay), ::onOpenAlipayClick)
                    .show()
            }
        }
    }

    companion object {
        fun onOpenAlipayClick(view: View) {
            PaySdk.openAlipay()
        }

        private fun onSuccessDismissed(activity: SubInfoActivity, di: DialogInterface) {
            SubInfoActivity.loadData(activity)
        }

        private fun onPendingDismissed(activity: SubInfoActivity, di: DialogInterface) {
            SubInfoActivity.loadData(activity)
        }
    }
}
