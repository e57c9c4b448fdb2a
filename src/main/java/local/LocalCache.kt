/*
 * Keeps local state for the current user. Each uid gets its own mutation queue and index manager,
 * created on first use and kept when the user switches away. Persistence, the bundle cache and
 * local documents are shared by all users. The constructor calls handleUserChange, so both
 * per-user fields are set before they can be read. StartupTask and IndexConfigTask read the
 * per-user field when they run, so a user switch between scheduling and running changes their
 * target.
 */
package local

import android.content.Context
import auth.AuthUser
import bundle.SavedBundle
import com.google.firebase.firestore.util.Logger
import com.google.protobuf.ByteString
import model.DocumentKey
import mutation.MutationBatch
import store.ErrorCode
import store.FirestoreError
import java.io.File

class LocalCache(user: AuthUser) {
    /**
     * These entries are keyed by uid, null included, and are never removed, so a returning user
     * gets back its pending batches.
     */
    private val mutationQueues = HashMap<String?, MutationQueue>()
    private val indexManagers = HashMap<String?, IndexManager>()
    @JvmField val persistence = SqlitePersistence()
    @JvmField val bundleCache = BundleCache()
    @JvmField val localDocuments = LocalDocuments()
    // The current user's; each user keeps its own.
    lateinit var mutationQueue: MutationQueue
        private set
    lateinit var indexManager: IndexManager
        private set

    init {
        handleUserChange(user)
    }

    fun handleUserChange(user: AuthUser) {
        // Switching from alice to bob and back returns alice's same queue object, with its batches
        // intact.
        mutationQueue = mutationQueues.getOrPut(user.uid) { MutationQueue() }
        indexManager = indexManagers.getOrPut(user.uid) { IndexManager() }
    }
}

class MutationQueue {
    // Oldest first.
    @JvmField val batches = ArrayList<MutationBatch>()
    @JvmField var lastStreamToken: ByteString? = null
    @JvmField var started = false

    fun start() {
        started = true
    }

    // -1 when no batch is pending.
    fun highestUnacknowledgedBatchId() = batches.lastOrNull()?.batchId ?: -1

    fun allBatches() = ArrayList(batches)

    fun setStreamToken(token: ByteString) {
        lastStreamToken = token
    }
}

class IndexManager {
    @JvmField val indexes = LinkedHashSet<Any?>()
    @JvmField var started = false

    fun start() {
        started = true
    }
}

class BundleCache {
    @JvmField val bundles = HashMap<String, SavedBundle>()

    fun saveBundle(bundle: SavedBundle) {
        bundles[bundle.id] = bundle
    }
}

class LocalDocuments {
    @JvmField val documents = HashMap<DocumentKey, Any?>()

    // Each key maps to its document, or null when there is none.
    fun getDocuments(keys: Iterable<DocumentKey>): Map<DocumentKey, Any?> = keys.associateWith { documents[it] }
}

class SqlitePersistence {
    // Runs the operation as one transaction.
    fun runTransaction(action: String, operation: Runnable) = synchronized(this) {
        Logger.debug("SQLitePersistence", "Starting transaction: %s", action)
        operation.run()
    }

    companion object {
        @JvmStatic fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
            // The main file is named persistenceKey.databaseId; for example, key "key" and id
            // "main" give key.main.
            val database = context.getDatabasePath("$persistenceKey.$databaseId")
            for (suffix in listOf("", "-journal", "-wal", "-shm")) {
                val file = File(database.path + suffix)
                // Files that don't exist are skipped. A path that exists but can't be deleted,
                // such as a non-empty directory, ends the loop with UNKNOWN, and files already
                // deleted stay deleted.
                if (file.exists() && !file.delete()) {
                    throw FirestoreError("Failed to clear persistence: could not delete $file", ErrorCode.UNKNOWN)
                }
            }
        }
    }
}

class StartupTask(private val localStore: LocalCache, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> localStore.indexManager.start()
            1 -> localStore.mutationQueue.start()
        }
    }
}

class IndexConfigTask(private val localStore: LocalCache, private val indexes: List<*>, private val kind: Int) : Runnable {
    override fun run() {
        // Only kind 1 acts. Clearing first leaves exactly the given entries, in their order, with
        // duplicates kept once.
        if (kind == 1) {
            localStore.indexManager.indexes.run {
                clear()
                addAll(indexes)
            }
        }
    }
}
