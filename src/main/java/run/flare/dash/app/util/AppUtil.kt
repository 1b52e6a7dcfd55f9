/*
 * Reads this app's version name from the package manager, giving an empty string if the lookup
 * throws.
 */
package run.flare.dash.app.util

import run.flare.dash.app.DomingerApplication

object AppUtil {
    fun getAppVersion(): String {
        val pm = DomingerApplication.instance.packageManager
        return try {
            pm.getPackageInfo(DomingerApplication.instance.packageName, 0).versionName
        } catch (e: Exception) {
            ""
        }
    }
}
