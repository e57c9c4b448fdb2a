/*
 * Packs many unrelated deferred actions into one Runnable, picked by the integer kind fixed at
 * construction, with target and argument as untyped operands that run() casts for that branch. A
 * caller must pair each kind with the operand types its branch expects; a mismatch only shows up
 * as a ClassCastException when the task runs. Many branches complete a TaskCompletionSource so a
 * waiting Task resumes, queue branches release a permit in finally so later work can proceed, and
 * several change Firestore sync-engine, local-store or remote-store state on whatever thread runs
 * the task. The object holds no state beyond its three fields, so one instance can be run more
 * than once.
 */
package dispatch

import activity.BackDispatcher
import activity.BackObserver
import activity.BaseActivity
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.util.Log
import appcheck.AppCheckLog
import appcheck.AppCheckStore
import appcheck.AppCheckToken
import async.SyncerQueue
import async.TimedQueue
import auth.AuthUser
import bundle.SavedBundle
import checks.Checks
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.util.Logger
import com.google.firebase.storage.ActiveListenerManager
import com.google.protobuf.ByteString
import common.TextUtil
import components.LazySet
import components.OptionalProvider
import core.ClientCore
import enums.EnumCompat
import events.EventSink
import executors.DelegateFuture
import executors.PriorityThreadFactory
import futures.SettableFutureBase
import inject.DeferredHandler
import inject.Provider
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import lifecycle.ActivityLifecycleTracker
import listeners.ListEventForwarder
import local.IndexConfigTask
import local.LocalCache
import local.SqlitePersistence
import local.StartupTask
import model.DocumentKey
import network.NetworkChangeCallback
import network.NetworkChangeReceiver
import profile.AsyncHandlers
import profile.DelayedInstallTask
import registry.Bootstrap
import registry.Registry
import remote.NetworkStatus
import remote.RemoteConnection
import remote.StreamHeaders
import remote.StreamState
import rpc.AsciiKey
import rpc.CallStatus
import rpc.HeaderBlock
import rpc.SerialQueue
import store.ErrorCode
import store.FirestoreError
import store.SnapshotEvent
import store.SnapshotListener
import streams.StreamCallback
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val argument: Any?) : Runnable {

    /**
     * Builds a kind 2 task with the latch as target and the intent as argument, matching the casts
     * in branch 2.
     */
    constructor(intent: Intent, latch: CountDownLatch) : this(2, latch, intent)

    // Each kind selects one deferred action; target and argument are its operands.
    override fun run() {
        when (this.kind) {
            0 -> (this.target as IntentHandler).handle(this.argument as Intent)
            1 -> {
                // Kind 1 completes the task with compute()'s value; any Exception fails the task
                // instead of escaping run(), so the executor sees a normal return.
                var tcs = (this.argument as TaskCompletionSource<Any?>)
                var tp = (this.target as ResultProvider)
                try {
                    tcs.setResult(tp.compute())
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }

            // Kind 2 hands the intent and latch to the static background executor; this branch
            // neither waits on nor counts down the latch itself.
            2 -> FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(
                    this.argument as Intent,
                    this.target as CountDownLatch
                )
            3 -> {
                var registry = this.target as Registry
                // Kind 3 runs the bootstrap first, then completes the task with null, and only
                // then calls notifyLoaded, so anything waiting on the task resumes before the
                // registry's own notification.
                Bootstrap.initialize()
                (this.argument as TaskCompletionSource<Any?>).setResult(null)
                registry.notifyLoaded()
            }

            // Kind 4 restores a persisted App Check token from shared preferences into the store,
            // then completes the task with null whether or not a token was restored.
            4 -> {
                var store = this.target as AppCheckStore
                var tag = AppCheckLog.LOGGER.tag
                var prefsProvider = store.storage.prefsProvider
                var prefs = prefsProvider.get() as SharedPreferences
                var tokenType =
                        prefs.getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                var cachedToken = (prefsProvider.get() as SharedPreferences).getString(
                        "com.google.firebase.appcheck.APP_CHECK_TOKEN",
                        null
                )
                var token: AppCheckToken? = null
                // Both the type string and the token string must be present; if either is missing,
                // token stays null and the store keeps its current token.
                if (tokenType != null) {
                    if (cachedToken != null) {
                        try {
                            // The parsed type's ordinal picks the decoder: 0 reads the serialized
                            // form and 1 reads a raw token; any other ordinal is only logged and
                            // leaves token null.
                            var type = EnumCompat.ordinal(TextUtil.parseTokenType(tokenType))
                            if (type == 0) {
                                token = AppCheckToken.fromSerialized(cachedToken)
                            } else if (type == 1) {
                                token = AppCheckToken.fromRawToken(cachedToken)
                            } else {
                                Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                            }
                        } catch (e: IllegalArgumentException) {
                            // A type string that fails to parse is logged together with the
                            // exception message.
                            Log.e(
                                    tag,
                                    TextUtil.builder(
                                            "Failed to parse TokenType of stored token  with type [",
                                            tokenType,
                                            "] with exception: "
                                    ).append(e.message).toString(),
                                    null
                            )
                            // Both keys are removed together so the unparsable entry is not read
                            // again on the next restore; apply() writes asynchronously.
                            var edit = (prefsProvider.get() as SharedPreferences).edit()
                            edit.remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                                    .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                                    .apply()
                        }
                    }
                }
                // Only a successfully restored token overwrites store.token, so a failed restore
                // never clears a token already held in memory.
                if (token != null) {
                    store.token = token
                }
                (this.argument as TaskCompletionSource<Any?>).setResult(null)
            }

            5 -> {
                var jobInfoSchedulerService = this.target as JobInfoSchedulerService
                // Kind 5 reports the job as finished with false for the reschedule flag.
                jobInfoSchedulerService.jobFinished(this.argument as JobParameters, false)
            }

            6 -> {
                var optionalProvider = this.target as OptionalProvider
                var newProvider = this.argument as Provider
                // Kind 6 is a one-shot provide: a second call finds delegate already replaced and
                // throws IllegalStateException before touching the lock.
                if (optionalProvider.delegate !== OptionalProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                var handler: DeferredHandler?
                synchronized(optionalProvider) {
                    handler = optionalProvider.handler
                    optionalProvider.handler = null
                    optionalProvider.delegate = newProvider
                }
                // The handler is invoked outside the lock with the new provider; if the handler
                // was already null, the !! throws a NullPointerException after the delegate has
                // been set.
                handler!!.handle(newProvider)
            }

            7 -> {
                var lazySet = this.target as LazySet
                var provider = this.argument as Provider
                var value: Any? = provider
                // Kind 7 adds a provider to a LazySet under the set's lock. While values is still
                // null, the provider itself is kept in providers for later; once values exists,
                // the provider is resolved now and its value is stored.
                synchronized(lazySet) {
                    var collection: MutableSet<Any?>
                    if (lazySet.values == null) {
                        collection = lazySet.providers as MutableSet<Any?>
                    } else {
                        collection = lazySet.values as MutableSet<Any?>
                        value = provider.get()
                    }
                    collection.add(value)
                }
            }

            8 -> {
                var threadFactory = this.target as PriorityThreadFactory
                // Kind 8 sets the priority and, when one exists, the StrictMode policy on the
                // current thread before running the wrapped runnable, so both settings apply to
                // that thread and the code it runs.
                Process.setThreadPriority(threadFactory.priority)
                var threadPolicy = threadFactory.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                (this.argument as Runnable).run()
            }

            9 -> {
                var callable = this.target as Callable<*>
                var holder = this.argument as FutureHolder
                try {
                    var result = callable.call()
                    var future = holder.future as DelegateFuture
                    // Kind 9 replaces a null result with the NULL sentinel because a null slot in
                    // the CAS means the future is still unset.
                    var value = if (result == null) SettableFutureBase.NULL else result
                    // The CAS from null succeeds only if nothing has completed the future yet;
                    // only then does complete() run, so a future completed earlier is left
                    // untouched.
                    if (SettableFutureBase.ATOMIC_HELPER.casValue(future, null, value)) {
                        SettableFutureBase.complete(future)
                    }
                } catch (e: Exception) {
                    // Any Exception from call() is routed to holder.fail instead of escaping
                    // run().
                    holder.fail(e)
                }
            }

            10 -> {
                var runnable = this.argument as Runnable
                var serialQueue = this.target as SerialQueue
                var semaphore = serialQueue.permits
                // Kind 10 runs the task, then in finally releases the permit before scheduleNext,
                // so the next queued task can take the freed permit even when this one throws.
                try {
                    runnable.run()
                } finally {
                    semaphore.release()
                    serialQueue.scheduleNext()
                }
            }

            11 -> {
                var listeners = this.target as ActiveListenerManager
                var listener = this.argument
                // Kind 11 throws if the listener is null; otherwise it removes the listener from
                // all three registries under the task's sync object, so no other code that holds
                // that lock sees it in only some of them.
                Preconditions.checkNotNull(listener)
                synchronized(listeners.task.syncObject) {
                    listeners.handlerMap.remove(listener)
                    listeners.listenerQueue.remove(listener)
                    ActivityLifecycleTracker.INSTANCE.remove(listener)
                }
            }

            12 -> {
                var activity = this.target as BaseActivity
                var dispatcher = this.argument as BackDispatcher
                // Kind 12 attaches a new observer built from the dispatcher and the activity to
                // the activity's lifecycle.
                var observer = BackObserver(dispatcher, activity)
                activity.lifecycleRegistry.addObserver(observer)
            }

            13 -> {
                var tcs2 = (this.argument as TaskCompletionSource<Any?>)
                var firestore = this.target as FirebaseFirestore
                try {
                    // Kind 13 clears on-disk persistence for this database; only a FirestoreError
                    // fails the task, and any other exception escapes run() with the task left
                    // incomplete.
                    SqlitePersistence.clearPersistence(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    tcs2.setResult(null)
                } catch (e: FirestoreError) {
                    tcs2.setException(e)
                }
            }

            14 -> {
                // Kind 14 forwards the snapshot event to the sink held by the listener.
                var sinkHolder = (this.target as SnapshotListener).sinkHolder
                (sinkHolder.sink as EventSink).send(this.argument as SnapshotEvent)
            }

            // Kind 15 forwards the list to the forwarder's sink as a single event.
            15 -> (this.target as ListEventForwarder).sink.send(this.argument as List<*>)
            16 -> {
                // On API 28 and above the handler comes from AsyncHandlers.create; older versions
                // use a plain Handler. Both post to the main looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    AsyncHandlers.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // The delay is 5000 to 5999 ms, spreading the install work after startup.
                var nextInt = Random().nextInt(1000)
                handler.postDelayed(
                        DelayedInstallTask(this.argument as Context, 0),
                        (nextInt + 5000).toLong()
                )
            }

            17 -> {
                var syncEngine = (this.target as ClientCore).syncEngine
                // Kind 17 only warns when the network is off; the task is still registered below
                // and stays pending until the batch is handled.
                if (!syncEngine.remoteStore.networkEnabled) {
                    Logger.doLog(
                            1,
                            "C",
                            "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                var batchId = syncEngine.localStore.mutationQueue.highestUnacknowledgedBatchId()
                var tcs3 = (this.argument as TaskCompletionSource<Any?>)
                // A batch id of -1 means there are no unacknowledged batches, so the task
                // completes at once.
                if (batchId == -1) {
                    tcs3.setResult(null)
                } else {
                    // Otherwise the task is queued under the highest unacknowledged batch id, with
                    // the list created on first use; for example, two calls while batch 7 is the
                    // highest pending both land in the list at key 7.
                    var pending = syncEngine.pendingWriteTasks as HashMap<Any?, Any?>
                    if (!pending.containsKey(batchId)) {
                        pending.put(batchId, ArrayList<Any?>())
                    }
                    (pending.get(batchId) as MutableList<Any?>).add(tcs3)
                }
            }

            18 -> {
                var client = (this.target as ClientCore)
                Checks.assertState("SyncEngine not yet initialized", client.syncEngine != null)
                var user = this.argument as AuthUser
                Logger.doLog(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
                var syncEngine = client.syncEngine
                // Kind 18 compares the users before overwriting currentUser; the local-state
                // rebuild below runs only when the user actually changed.
                var userChanged = !syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                if (userChanged) {
                    // Every waiting pending-writes task from the previous user fails with
                    // CANCELLED, and the map is then cleared so none of them is completed later.
                    var pending = syncEngine.pendingWriteTasks as HashMap<Any?, Any?>
                    var iterator = pending.entries.iterator()
                    while (iterator.hasNext()) {
                        for (source in (iterator.next().value as List<TaskCompletionSource<Any?>>)) {
                            source.setException(
                                    FirestoreError(
                                            "'waitForPendingWrites' task is cancelled due to User change.",
                                            ErrorCode.CANCELLED
                                    )
                            )
                        }
                    }
                    pending.clear()
                    var localStore = syncEngine.localStore
                    // The old user's batches are read before handleUserChange switches queues,
                    // because afterwards only the new user's batches can be read.
                    var oldBatches = localStore.mutationQueue.allBatches()
                    localStore.handleUserChange(user)
                    // The index manager starts before the mutation queue, each in its own named
                    // transaction.
                    var startIndexManager = StartupTask(localStore, 0)
                    var persistence = localStore.persistence
                    persistence.runTransaction("Start IndexManager", startIndexManager)
                    persistence.runTransaction(
                            "Start MutationQueue",
                            StartupTask(localStore, 1)
                    )
                    var newBatches = localStore.mutationQueue.allBatches()
                    var changedKeys = DocumentKey.EMPTY_KEY_SET
                    // Keys from both users' batches are merged so every document either user had
                    // changed gets re-read; for example, old batches touching a/1 and new ones
                    // touching b/2 yield both keys.
                    for (batches in Arrays.asList(oldBatches, newBatches)) {
                        for (batch in batches) {
                            for (mutation in batch.mutations) {
                                changedKeys = changedKeys.insert(mutation.key)
                            }
                        }
                    }
                    // The recomputed local documents for those keys are emitted so views drop the
                    // old user's writes and show the new user's.
                    syncEngine.emitChanges(
                            localStore.localDocuments.getDocuments(changedKeys),
                            null
                    )
                }
                var remoteStore = syncEngine.remoteStore
                // Streams are restarted on every credential change, even for the same user, but
                // only while the network is enabled: disable, shut down, set online state, reset
                // both streams, then start again.
                if (remoteStore.networkEnabled) {
                    Logger.doLog(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.networkEnabled = false
                    remoteStore.shutdownStreams()
                    remoteStore.onlineState.updateState(1)
                    remoteStore.writeStream.reset()
                    remoteStore.watchStream.reset()
                    remoteStore.startStreams()
                }
            }

            19 -> {
                var localStore = (this.target as ClientCore).localStore
                // Kind 19 applies the given index list through a single "Configure indexes"
                // transaction.
                var configureTask = IndexConfigTask(localStore, this.argument as List<*>, 1)
                var persistence = localStore.persistence
                persistence.runTransaction("Configure indexes", configureTask)
            }

            // Kind 20 stores the bundle in the bundle cache.
            20 -> (this.target as LocalCache).bundleCache.saveBundle(this.argument as SavedBundle)
            // Kind 21 stores the stream token on the mutation queue.
            21 -> (this.target as LocalCache).mutationQueue.setStreamToken(this.argument as ByteString)
            22 -> {
                var callback = this.target as StreamCallback
                // Kind 22 only logs, so it does nothing at all unless debug logging is enabled.
                if (Logger.isDebugEnabled()) {
                    var hashMap = HashMap<String, String>()
                    var headerBlock = this.argument as HeaderBlock
                    var keys: Set<String>
                    // An empty header block gives an empty key set without allocating.
                    if (headerBlock.size == 0) {
                        keys = Collections.emptySet()
                    } else {
                        var hashSet = HashSet<String>(headerBlock.size)
                        for (i in 0 until headerBlock.size) {
                            // Each byte maps to the char with the same low 8 bits.
                            hashSet.add(String(headerBlock.keyBytes(i), Charsets.ISO_8859_1))
                        }
                        keys = Collections.unmodifiableSet(hashSet)
                    }
                    for (key in keys) {
                        // Names are lowercased with Locale.ENGLISH so the match against LOGGABLE
                        // does not depend on the device locale, and only listed headers have their
                        // values read.
                        if (StreamHeaders.LOGGABLE.contains(key.lowercase(Locale.ENGLISH))) {
                            var marshaller = HeaderBlock.ASCII_MARSHALLER
                            hashMap.put(key, headerBlock.get(AsciiKey(key, marshaller)) as String)
                        }
                    }
                    // Nothing is logged when none of the received headers is loggable.
                    if (!hashMap.isEmpty()) {
                        var stream = callback.stream
                        Logger.doLog(
                                1,
                                stream.javaClass.simpleName,
                                "(%x) Stream received headers: %s",
                                System.identityHashCode(stream),
                                hashMap
                        )
                    }
                }
            }

            23 -> {
                var callback = this.target as StreamCallback
                var status = this.argument as CallStatus
                var ok = status.isOk()
                var stream = callback.stream
                // Kind 23 logs an OK close at debug level and any other status as a warning.
                if (ok) {
                    Logger.debug(stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                } else {
                    Logger.warn(
                            stream.javaClass.simpleName,
                            "(%x) Stream closed with status: %s.",
                            System.identityHashCode(stream),
                            status
                    )
                }

                // The assertion fails if the server closes a stream that was never started.
                Checks.assertState(
                        "Can't handle server close on non-started stream!",
                        stream.isStarted()
                )
                // The stream is closed in the Error state with the server status, even when the
                // status is OK.
                stream.close(StreamState.Error, status)
            }

            24 -> {
                var watcher = this.target as ConnectivityWatcher
                var networkCallback = this.argument as NetworkChangeCallback
                watcher.connectivityManager.unregisterNetworkCallback(networkCallback)
            }

            25 -> {
                var watcher = this.target as ConnectivityWatcher
                var broadcastReceiver = this.argument as NetworkChangeReceiver
                watcher.context.unregisterReceiver(broadcastReceiver)
            }

            26 -> {
                var remoteStore = this.target as RemoteConnection
                var status = this.argument as NetworkStatus
                var equals = status.equals(NetworkStatus.REACHABLE)
                var onlineState = remoteStore.onlineState
                // Kind 26 restarts streams unless the status already matches the online state
                // (REACHABLE with state 2, or UNREACHABLE with state 3), and never while the
                // network is disabled. For example, REACHABLE while the state is 3 triggers a
                // restart.
                if ((!equals || !EnumCompat.isSame(onlineState.state, 2)) &&
                        (!status.equals(NetworkStatus.UNREACHABLE) || !EnumCompat.isSame(onlineState.state, 3)) &&
                        remoteStore.networkEnabled
                ) {
                    Logger.doLog(
                            1,
                            "RemoteStore",
                            "Restarting streams for network reachability change."
                    )
                    // The restart steps run in the same order as the credential-change restart in
                    // kind 18.
                    remoteStore.networkEnabled = false
                    remoteStore.shutdownStreams()
                    onlineState.updateState(1)
                    remoteStore.writeStream.reset()
                    remoteStore.watchStream.reset()
                    remoteStore.startStreams()
                }
            }

            27 -> {
                var tcs4 = (this.target as TaskCompletionSource<Any?>)
                var callable = this.argument as Callable<*>
                try {
                    // Kind 27 differs from kind 1: after failing the task, it also rethrows the
                    // exception wrapped, so the caller of run() sees the failure as well.
                    tcs4.setResult(callable.call())
                } catch (e: Exception) {
                    tcs4.setException(e)
                    throw RuntimeException(e)
                }
            }

            28 -> {
                // Kind 28 runs the runnable and then returns the queue's semaphore permit.
                var syncerQueue = this.target as SyncerQueue
                try {
                    (this.argument as Runnable).run()
                } finally {
                    // The permit is released even if the runnable throws, so waiters never block forever.
                    syncerQueue.semaphore.release()
                }
            }

            else -> {
                // Every kind not listed above falls here, so an unknown kind is treated as a
                // TimedQueue task and will fail its cast if the operands do not match.
                var printQueue = this.target as TimedQueue
                // The wall-clock time is recorded before the runnable starts, so lastRunTime marks
                // when the run began, not when it ended.
                printQueue.lastRunTime = Date().time
                (this.argument as Runnable).run()
            }
        }
    }
}
