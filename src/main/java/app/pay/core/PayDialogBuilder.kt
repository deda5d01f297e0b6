/*
 * Wraps AlertDialog.Builder. Each setter returns this builder so calls can be chained, and show()
 * builds and displays the dialog in one step.
 */
package app.pay.core

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

/**
 * The SDK's message dialog. A button's listener gets the clicked button, and the dialog closes
 * after it.
 */
class PayDialogBuilder(activity: Activity) {
    private val builder = AlertDialog.Builder(activity)

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setPositiveButton(text: String, listener: ((View) -> Unit)?) = apply { builder.setPositiveButton(text, onButton(listener)) }

    fun setNegativeButton(text: String, listener: ((View) -> Unit)?) = apply { builder.setNegativeButton(text, onButton(listener)) }

    /**
     * which is the button constant the dialog reports, and getButton turns it into that Button
     * view. A null listener only closes the dialog.
     */
    private fun onButton(listener: ((View) -> Unit)?) =
        DialogInterface.OnClickListener { dialog, which -> listener?.invoke((dialog as AlertDialog).getButton(which)) }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = apply { builder.setOnDismissListener(listener) }

    fun show(): AlertDialog = builder.show()
}
