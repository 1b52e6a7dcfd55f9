/*
 * Reports whether the active network offers Wi-Fi, cellular or Ethernet transport, asking the
 * connectivity service each time it is called.
 */
package run.flare.dash.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import run.flare.dash.app.DomingerApplication

object NetworkUtil {

    fun isConnectNetwork(): Boolean {
        val connectivityManager = DomingerApplication.instance.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager?
        return if (connectivityManager != null) {
            // Capabilities can be null when there is no active network, which yields false, as
            // does a network whose transports are none of the three checked.
            val actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            (actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            )
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
        } else {
            false
        }
    }
}
