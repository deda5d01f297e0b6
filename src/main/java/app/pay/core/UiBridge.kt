/*
 * Optional UI hooks supplied by the host app, each null when not provided.
 */
package app.pay.core

import android.app.Activity
import android.widget.ImageView

data class UiBridge(
    val loadAvatar:((ImageView) -> Unit)? = null,
    val showLoading: ((Activity) -> Unit)? = null,
    val hideLoading: ((Activity) -> Unit)? = null
)
