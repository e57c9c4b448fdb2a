/*
 * Models the remote side as two managed streams, a network-enabled flag and an online state
 * tracker. startStreams enables the network and opens both streams. shutdownStreams marks both
 * streams Stopped and leaves networkEnabled as it was.
 */
package remote

import rpc.CallStatus

enum class NetworkStatus { REACHABLE, UNREACHABLE }

enum class StreamState { Initial, Open, Error, Stopped }

object StreamHeaders {
    // The lowercase header names that may be logged.
    @JvmField val LOGGABLE = setOf("date", "server", "via")
}

open class ManagedStream {
    /**
     * A stream stays Initial until start; close can set any final state together with a status.
     */
    @JvmField var state = StreamState.Initial
    @JvmField var status: CallStatus? = null

    fun start() {
        state = StreamState.Open
    }

    /**
     * Only Open counts as started, so a stream in Error or Stopped is not started.
     */
    fun isStarted() = state == StreamState.Open

    fun close(finalState: StreamState, status: CallStatus?) {
        state = finalState
        this.status = status
    }

    fun reset() = close(StreamState.Initial, null)
}

class OnlineStateTracker {
    // 1 unknown, 2 online, 3 offline.
    @JvmField var state = 1

    fun updateState(s: Int) {
        state = s
    }
}

class RemoteConnection {
    @JvmField var networkEnabled = false
    @JvmField val onlineState = OnlineStateTracker()
    @JvmField val writeStream = ManagedStream()
    @JvmField val watchStream = ManagedStream()

    fun startStreams() {
        networkEnabled = true
        writeStream.start()
        watchStream.start()
    }

    fun shutdownStreams() {
        writeStream.close(StreamState.Stopped, null)
        watchStream.close(StreamState.Stopped, null)
    }
}
