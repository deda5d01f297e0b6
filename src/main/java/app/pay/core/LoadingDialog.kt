package app.pay.core

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * A spinner over the activity while the SDK waits on the server or a payment app.
 */
class LoadingDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(ProgressBar(activity))
        setCancelable(false)
    }
}
