package run.flare.dash.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object ConnectivityUtil {
    const val STATUS_WIFI = "wifi"
    const val STATUS_CELLULAR = "cellular"
    const val STATUS_ETHERNET = "ethernet"
    const val STATUS_NONE = "none"

    /**
     * Names the transport of the active network: "wifi", "cellular" or "ethernet", or "none" when
     * NetworkUtil counts the device as not connected. A network with several transports is named
     * by the first of Wi-Fi, cellular, Ethernet it has.
     */
    fun getConnectivityStatus(context: Context): String {
        if (!NetworkUtil.isConnectNetwork()) {
            return STATUS_NONE
        }
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager? ?: return STATUS_NONE
        // Null when the network went away after the check above.
        val actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return STATUS_NONE
        // NetworkUtil only reports connected for these three transports.
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> STATUS_WIFI
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> STATUS_CELLULAR
            else -> STATUS_ETHERNET
        }
    }
}
