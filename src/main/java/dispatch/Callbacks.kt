/*
 * Holds small callback types used in task dispatch: intent and result handlers, a holder that
 * fails a settable future, and a watcher that turns reachability into a NetworkStatus for its
 * listener.
 */
package dispatch

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import futures.SettableFutureBase
import remote.NetworkStatus

fun interface IntentHandler {
    fun handle(intent: Intent)
}

fun interface ResultProvider {
    fun compute(): Any?
}

class FutureHolder(@JvmField val future: SettableFutureBase) {
    // A future already set keeps its value.
    fun fail(e: Throwable) {
        // The compare-and-set from null lets only the first completion win, and only the winner
        // counts the latch down, so waiters are released once.
        if (SettableFutureBase.ATOMIC_HELPER.casValue(future, null, SettableFutureBase.Failure(e))) {
            SettableFutureBase.complete(future)
        }
    }
}

class ConnectivityWatcher(@JvmField val context: Context, private val listener: (NetworkStatus) -> Unit) {
    @JvmField val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun report(reachable: Boolean) = listener(if (reachable) NetworkStatus.REACHABLE else NetworkStatus.UNREACHABLE)
}
