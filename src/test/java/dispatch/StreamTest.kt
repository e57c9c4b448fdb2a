/*
 * Covers the task kinds that act on a managed stream, on connectivity registrations and on the
 * remote connection's online state. Stream logs go to the ManagedStream tag, while debug output
 * depends on the level set for a separate tag through ShadowLog.
 */
package dispatch

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import network.NetworkChangeCallback
import network.NetworkChangeReceiver
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.ManagedStream
import remote.NetworkStatus
import remote.RemoteConnection
import remote.StreamState
import rpc.CallStatus
import rpc.HeaderBlock
import streams.StreamCallback

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stream = ManagedStream()
    private val callback = StreamCallback(stream)
    /**
     * The watcher's listener ignores reports; only its connectivity manager is used here.
     */
    private val watcher = ConnectivityWatcher(app) {}

    private fun streamLogs() = ShadowLog.getLogsForTag("ManagedStream")

    @Test fun kind22LogsOnlyLoggableHeadersWhenDebugIsOn() {
        val headers = HeaderBlock("Date" to "today", "Authorization" to "secret")
        TaskRunnable(22, callback, headers).run()
        // With debug logging off, nothing is written.
        assertTrue(streamLogs().isEmpty())
        ShadowLog.setLoggable("Firestore", Log.DEBUG)
        TaskRunnable(22, callback, HeaderBlock("Authorization" to "secret")).run()
        // With debug on, a block that holds only a non-loggable header still writes nothing.
        assertTrue(streamLogs().isEmpty())
        TaskRunnable(22, callback, headers).run()
        // Names are lowercased and only loggable ones kept, so Authorization is dropped and Date
        // shows as date.
        assertTrue(streamLogs().single().msg.endsWith("Stream received headers: {date=today}"))
    }

    @Test fun kind23ClosesStartedStreamAsError() {
        // An OK status logs at debug level, and any other status at warning level.
        for ((status, level) in listOf(CallStatus(0, null) to Log.DEBUG, CallStatus(14, "unavailable") to Log.WARN)) {
            stream.start()
            TaskRunnable(23, callback, status).run()
            assertEquals(StreamState.Error, stream.state)
            assertSame(status, stream.status)
            assertEquals(level, streamLogs().last().type)
        }
        // The stream is already in Error, so it isn't started, and a further close fails the state
        // check.
        assertThrows(IllegalStateException::class.java) { TaskRunnable(23, callback, CallStatus(0, null)).run() }
    }

    @Test fun kind24UnregistersNetworkCallback() {
        val networkCallback = NetworkChangeCallback(watcher)
        watcher.connectivityManager.registerDefaultNetworkCallback(networkCallback)
        TaskRunnable(24, watcher, networkCallback).run()
        // Unregistering leaves the shadow manager with no callbacks.
        assertTrue(shadowOf(watcher.connectivityManager).networkCallbacks.isEmpty())
    }

    @Test fun kind25UnregistersReceiver() {
        val receiver = NetworkChangeReceiver(watcher)
        app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        TaskRunnable(25, watcher, receiver).run()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver })
    }

    @Test fun kind26RestartsStreamsOnlyWhenStatusDisagreesAndNetworkIsEnabled() {
        val remote = RemoteConnection()
        fun report(status: NetworkStatus, state: Int): Int {
            remote.onlineState.updateState(state)
            TaskRunnable(26, remote, status).run()
            return remote.onlineState.state
        }
        // Before startStreams the network is disabled, so offline state 3 stays even when the
        // network is reachable.
        assertEquals(3, report(NetworkStatus.REACHABLE, 3))
        remote.startStreams()
        // Reachable while online agrees with the state, so 2 is kept.
        assertEquals(2, report(NetworkStatus.REACHABLE, 2))
        assertEquals(3, report(NetworkStatus.UNREACHABLE, 3))
        remote.watchStream.close(StreamState.Error, null)
        // Unreachable while online disagrees with the state, so the state resets to 1 and the
        // errored watch stream is opened again.
        assertEquals(1, report(NetworkStatus.UNREACHABLE, 2))
        assertTrue(remote.networkEnabled && remote.watchStream.isStarted())
    }
}
