/*
 * Builds one user's local cache and a sync engine that pairs it with a new remote connection and
 * the event sink. SyncEngine files waiting tasks per batch id and sends document changes to the
 * sink as a single SnapshotEvent.
 */
package core

import auth.AuthUser
import com.google.android.gms.tasks.TaskCompletionSource
import events.EventSink
import local.LocalCache
import model.DocumentKey
import remote.RemoteConnection
import store.SnapshotEvent

class ClientCore(user: AuthUser, sink: EventSink) {
    @JvmField val localStore = LocalCache(user)
    /**
     * The engine gets this same LocalCache instance, so a user switch made through either is seen
     * by both.
     */
    @JvmField val syncEngine = SyncEngine(localStore, RemoteConnection(), user, sink)
}

class SyncEngine(
        @JvmField val localStore: LocalCache,
        @JvmField val remoteStore: RemoteConnection,
        @JvmField var currentUser: AuthUser,
        private val sink: EventSink
) {
    // Tasks waiting for a batch, keyed by its id.
    @JvmField val pendingWriteTasks = HashMap<Int, MutableList<TaskCompletionSource<Any?>>>()

    // remoteEvent is null for local changes.
    fun emitChanges(changes: Map<DocumentKey, Any?>, remoteEvent: Any?) = sink.send(SnapshotEvent(changes))
}
