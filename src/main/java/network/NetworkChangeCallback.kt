/*
 * Feeds connectivity changes into a ConnectivityWatcher from two sources. A network callback
 * reports reachable when a network becomes available and unreachable when one is lost. A broadcast
 * receiver asks the manager about the active network.
 */
package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import dispatch.ConnectivityWatcher

class NetworkChangeCallback(private val watcher: ConnectivityWatcher) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = watcher.report(true)

    override fun onLost(network: Network) = watcher.report(false)
}

class NetworkChangeReceiver(private val watcher: ConnectivityWatcher) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) =
            watcher.report(watcher.connectivityManager.activeNetworkInfo?.isConnected == true)
}
