package app.oblano

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Clears the report SDK's process-wide state, which outlives each test's application. */
fun resetReportSdk() {
    ReportUploader.handler?.looper?.quit()
    ReportUploader.handler = null
    ReportUploader.requesting = false
    ReportPrefs.prefs = null
    ReportPrefs.processName = null
    ReportDbHelper.instance = null
    IbuConfigLoader.INSTANCE.loading = false
    FunSdk.batchEnabled = true
    UrlParams.channel = ""
    OblaNoSdk.getInstance().ibuEnabled = true
}

/** Runs the paused main looper until check holds, failing after five seconds. */
fun waitUntil(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!check()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Moves the clock on, running what falls due on the main looper. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
