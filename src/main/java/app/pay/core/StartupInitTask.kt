/*
 * Runs startup work. On first open it logs out any existing session on the IO dispatcher and
 * clears the flag. It then launches user-info and coin initialisation concurrently in the caller's
 * scope, so start suspends only for the logout.
 */
package app.pay.core

import com.tools.pay.PayApiClient
import com.tools.pay.PayCoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object StartupInitTask {
    suspend fun start(scope: CoroutineScope) {
        if(FirstOpenState.isFirstOpen){
            Logger.log("is first open, ensure logout")
            withContext(Dispatchers.IO){
                if (PayApiClient.isLoggedIn()) PayApiClient.logout()
            }
            // Reached only after the logout completes, so an exception there leaves the flag set
            // for the next start.
            FirstOpenState.isFirstOpen = false
        }

        scope.launch{
            Logger.log("init user")
            PayManager.fetchUserInfo()
        }
        scope.launch{
            Logger.log("init coin")
            PayCoin.initCoin()
        }
    }
}
