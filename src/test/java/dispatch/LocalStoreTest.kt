/*
 * Exercises the task kinds that act on the local store and the sync engine, all through one
 * ClientCore for user "alice" whose sink records emitted events. Tests set up pending writes by
 * adding batches straight into the mutation queue. waitForPendingWrites runs kind 17 with a fresh
 * completion source.
 */
package dispatch

import auth.AuthUser
import bundle.SavedBundle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import core.ClientCore
import events.EventSink
import model.DocumentKey
import mutation.Mutation
import mutation.MutationBatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.StreamState
import rpc.CallStatus
import store.ErrorCode
import store.FirestoreError
import store.SnapshotEvent
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val events = ArrayList<Any?>()
    private val core = ClientCore(AuthUser("alice"), EventSink { events.add(it) })
    private val local = core.localStore
    private val remote = core.syncEngine.remoteStore

    private fun batch(id: Int, vararg paths: String) = MutationBatch(id, paths.map { Mutation(DocumentKey(it)) })

    /**
     * Returns the source, so a test can see whether the wait finished or is still pending.
     */
    private fun waitForPendingWrites() = TaskCompletionSource<Any?>().also { TaskRunnable(17, core, it).run() }

    @Test fun kind13DeletesDatabaseFilesOrFailsTask() {
        val app = RuntimeEnvironment.getApplication()
        val database = app.getDatabasePath("key.main")
        database.parentFile!!.mkdirs()
        // Only the main file and the write-ahead log exist, so the missing journal and
        // shared-memory files must not fail the task.
        listOf("", "-wal").forEach { File(database.path + it).writeText("data") }
        val source = TaskCompletionSource<Any?>()
        TaskRunnable(13, FirebaseFirestore(app, "main", "key"), source).run()
        assertTrue(source.task.isSuccessful)
        assertFalse(database.exists() || File(database.path + "-wal").exists())
        // A non-empty directory at the -shm path can't be deleted, so the second run fails with
        // UNKNOWN.
        File(database.path + "-shm/kept").apply { parentFile!!.mkdirs() }.writeText("data")
        val failed = TaskCompletionSource<Any?>()
        TaskRunnable(13, FirebaseFirestore(app, "main", "key"), failed).run()
        assertEquals(ErrorCode.UNKNOWN, (failed.task.exception as FirestoreError).code)
    }

    @Test fun kind17CompletesAtOnceOrWaitsUnderNewestBatch() {
        // With no batches queued, the wait completes at once.
        assertTrue(waitForPendingWrites().task.isSuccessful)
        local.mutationQueue.batches.addAll(listOf(batch(1), batch(2)))
        val waiting = waitForPendingWrites()
        assertFalse(waiting.task.isComplete)
        // The waiter is filed under 2, the highest pending batch id, and not under 1.
        assertEquals(listOf(waiting), core.syncEngine.pendingWriteTasks[2])
    }

    @Test fun kind18SameUserKeepsWaitingTasksAndDisabledNetworkIsLeft() {
        local.mutationQueue.batches.add(batch(1, "a/1"))
        val waiting = waitForPendingWrites()
        // Online state 2 means online, and it must survive a change to the same user.
        remote.onlineState.updateState(2)
        TaskRunnable(18, core, AuthUser("alice")).run()
        assertFalse(waiting.task.isComplete)
        assertTrue(events.isEmpty())
        assertEquals(2, remote.onlineState.state)
        // The streams were never started, so the disabled network is left untouched.
        assertEquals(StreamState.Initial, remote.writeStream.state)
    }

    @Test fun kind18NewUserCancelsWaitersAndEmitsBothUsersKeys() {
        local.mutationQueue.batches.add(batch(1, "a/1"))
        val waiting = waitForPendingWrites()
        // Switching to bob and back gives bob a queue holding batch 7, which touches b/1 and a/1,
        // while alice keeps batch 1.
        local.handleUserChange(AuthUser("bob"))
        local.mutationQueue.batches.add(batch(7, "b/1", "a/1"))
        local.handleUserChange(AuthUser("alice"))
        local.localDocuments.documents[DocumentKey("b/1")] = "doc"
        remote.startStreams()
        remote.onlineState.updateState(2)
        // The write stream ends in Error with a status, so the test can see that status cleared
        // after the switch.
        remote.writeStream.close(StreamState.Error, CallStatus(14, "unavailable"))
        TaskRunnable(18, core, AuthUser("bob")).run()
        assertEquals(ErrorCode.CANCELLED, (waiting.task.exception as FirestoreError).code)
        assertTrue(core.syncEngine.pendingWriteTasks.isEmpty())
        assertEquals(7, local.mutationQueue.highestUnacknowledgedBatchId())
        assertTrue(local.indexManager.started && local.mutationQueue.started)
        val documents = (events.single() as SnapshotEvent).documents
        // Keys come from both users' batches: a/1 has no local document and maps to null, while
        // b/1 maps to its document.
        assertEquals(mapOf(DocumentKey("a/1") to null, DocumentKey("b/1") to "doc"), documents)
        // Online state returns to 1, unknown, and both streams are open again.
        assertEquals(1, remote.onlineState.state)
        assertTrue(remote.networkEnabled && remote.writeStream.isStarted() && remote.watchStream.isStarted())
        assertNull(remote.writeStream.status)
    }

    @Test fun kind19SetsIndexes() {
        local.indexManager.indexes.add("old")
        TaskRunnable(19, core, listOf("b", "a")).run()
        // The old entry is dropped and the given order kept.
        assertEquals(listOf("b", "a"), local.indexManager.indexes.toList())
    }

    @Test fun kind20SavesBundle() {
        val bundle = SavedBundle("bundle", 5)
        TaskRunnable(20, local, bundle).run()
        assertSame(bundle, local.bundleCache.bundles["bundle"])
    }

    @Test fun kind21SetsStreamToken() {
        val token = ByteString.copyFrom(byteArrayOf(1, 2))
        TaskRunnable(21, local, token).run()
        assertSame(token, local.mutationQueue.lastStreamToken)
    }
}
