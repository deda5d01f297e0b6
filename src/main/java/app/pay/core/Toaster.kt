/*
 * Shows a short toast from a string resource on the application context, so no activity is needed.
 */
package app.pay.core

import android.widget.Toast

object Toaster {
    fun show(resId: Int) {
        Toast.makeText(PaySdk.context, resId, Toast.LENGTH_SHORT).show()
    }
}
