package reportsdk

import android.content.Context
import android.content.pm.PackageManager

object ReportSdkHelper {
    /** The host app's report key, its manifest meta-data "app.report.key"; "" when absent. */
    fun reportKey(context: Context): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("app.report.key") ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
