/*
 * Runs work when the activity passed to the constructor resumes: it unregisters the Ali lifecycle
 * hook and launches PayManager's sign-result poll on PayManager's scope. The other callbacks do
 * nothing.
 */
package app.pay.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.launch

class ActivityLifecycleObserver(private val activity: Activity) : Application.ActivityLifecycleCallbacks{
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(resumeActivity: Activity) {
        Logger.log("onActivityResumed ${resumeActivity.javaClass.name}")
        // Callbacks arrive for every activity in the app, so this check limits the work to the
        // constructor's activity.
        if (activity== resumeActivity) {
            PayManager.unregisterAliLifecycle(resumeActivity)
            PayManager.scope.launch {
                PayManager.pollSignResult()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
