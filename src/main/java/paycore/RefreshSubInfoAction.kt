package paycore

import android.view.View
import app.pay.core.PaySdk
import com.tools.pay.R
import com.tools.pay.ui.SubInfoActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the user state, which the screen renders through stateFlow, and the sign status: only
 * a signed subscription can be cancelled.
 */
class RefreshSubInfoAction(private val activity: SubInfoActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PaySdk.fetchUserState()
        activity.findViewById<View>(R.id.cancel_sub).isEnabled = PaySdk.getUserInfo()?.status == 1
    }
}
