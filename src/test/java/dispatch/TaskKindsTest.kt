/*
 * Checks the remaining TaskRunnable kinds, one test per kind. Each test builds the target and
 * argument that the kind expects and runs it on the test thread. Events sent to the shared sink
 * are recorded in events for the kinds that forward.
 */
package dispatch

import activity.BackDispatcher
import activity.BaseActivity
import android.app.Activity
import android.app.job.JobParameters
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import async.SyncerQueue
import async.TimedQueue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.ActiveListenerManager
import com.google.firebase.storage.StorageTask
import components.LazySet
import components.OptionalProvider
import events.EventSink
import events.SinkHolder
import executors.DelegateFuture
import executors.PriorityThreadFactory
import inject.DeferredHandler
import inject.Provider
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import lifecycle.ActivityLifecycleTracker
import listeners.ListEventForwarder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import registry.Bootstrap
import registry.Registry
import rpc.SerialQueue
import store.SnapshotEvent
import store.SnapshotListener
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class TaskKindsTest {
    private val events = ArrayList<Any?>()
    private val sink = EventSink { events.add(it) }

    @Test fun kind0HandsIntentToHandler() {
        val intent = Intent("open")
        var handled: Intent? = null
        TaskRunnable(0, IntentHandler { handled = it }, intent).run()
        assertSame(intent, handled)
    }

    @Test fun kind1CompletesTaskWithResultOrException() {
        val source = TaskCompletionSource<Any?>()
        TaskRunnable(1, ResultProvider { 42 }, source).run()
        assertEquals(42, source.task.result)
        val failed = TaskCompletionSource<Any?>()
        val error = IOException()
        // A thrown exception becomes the task's failure, the same instance, instead of escaping
        // run.
        TaskRunnable(1, ResultProvider { throw error }, failed).run()
        assertSame(error, failed.task.exception)
    }

    @Test fun kind2HandsBackgroundMessageAndCountsLatchDown() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // This two-argument constructor selects kind 2, and the latch reaches zero once the intent
        // has been handed on.
        TaskRunnable(intent, latch).run()
        assertEquals(0, latch.count)
        assertTrue(FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handed.contains(intent))
    }

    @Test fun kind3InitializesThenCompletesThenNotifies() {
        val registry = Registry()
        val source = TaskCompletionSource<Any?>()
        val seen = ArrayList<Boolean>()
        // The callback records whether initialization and completion had both happened when it
        // ran, which pins the order: initialize, complete, notify.
        registry.onLoaded.add(Runnable { seen.add(Bootstrap.initialized && source.task.isSuccessful) })
        TaskRunnable(3, registry, source).run()
        assertEquals(listOf(true), seen)
        assertNull(source.task.result)
    }

    @Test fun kind5FinishesJobWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        TaskRunnable(5, service, mock(JobParameters::class.java)).run()
        // Success is a finished job with no reschedule requested.
        assertTrue(shadowOf(service).getIsJobFinished())
        assertFalse(shadowOf(service).getIsRescheduleNeeded())
    }

    @Test fun kind6SuppliesProviderOnce() {
        val handed = ArrayList<Provider>()
        val optional = OptionalProvider(DeferredHandler { handed.add(it) })
        val provider = Provider { "first" }
        TaskRunnable(6, optional, provider).run()
        assertEquals(listOf(provider), handed)
        // A second supply throws IllegalStateException and leaves the first provider as the
        // delegate.
        assertThrows(IllegalStateException::class.java) { TaskRunnable(6, optional, Provider { "second" }).run() }
        assertSame(provider, optional.delegate)
    }

    @Test fun kind7QueuesProviderUntilMaterializedThenAddsValue() {
        val set = LazySet()
        val provider = Provider { "queued" }
        TaskRunnable(7, set, provider).run()
        // While values is null, the provider is only queued.
        assertEquals(setOf(provider), set.providers)
        set.values = HashSet()
        TaskRunnable(7, set, Provider { "value" }).run()
        // Once values exists, the provider's value is added directly and the provider isn't
        // queued, so providers still holds one entry.
        assertEquals(setOf("value"), set.values)
        assertEquals(1, set.providers.size)
    }

    @Test fun kind8RunsTaskWithFactoryPriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        val factory = PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy)
        var priority = 0
        var seenPolicy: StrictMode.ThreadPolicy? = null
        // The task runs on its own thread, so the priority and policy read are the ones set there
        // and not the test thread's.
        val thread = Thread(TaskRunnable(8, factory, Runnable {
            priority = Process.getThreadPriority(Process.myTid())
            seenPolicy = StrictMode.getThreadPolicy()
        }))
        thread.start()
        thread.join()
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority)
        assertEquals(policy.toString(), seenPolicy.toString())
    }

    /**
     * Runs kind 9 against the future and returns it; passing a future that is already settled
     * shows that later results are ignored.
     */
    private fun settle(callable: Callable<*>, future: DelegateFuture = DelegateFuture()) =
            future.also { TaskRunnable(9, callable, FutureHolder(it)).run() }

    @Test fun kind9SetsFutureOnce() {
        assertEquals("value", settle(Callable { "value" }).get())
        // A null result still completes the future and reads back as null.
        assertNull(settle(Callable { null }).get())
        val error = IOException()
        // A throwing callable fails the future, and get wraps the cause in ExecutionException.
        assertSame(error, assertThrows(ExecutionException::class.java) { settle(Callable { throw error }).get() }.cause)
        val done = settle(Callable { "first" })
        settle(Callable { "second" }, done)
        settle(Callable { throw error }, done)
        // Both later settles lose the compare-and-set, so the first value stays.
        assertEquals("first", done.get())
    }

    @Test fun kind10RunsQueuedTasksOneAfterAnother() {
        val handed = ArrayList<Runnable>()
        val queue = SerialQueue { handed.add(it) }
        val order = ArrayList<Int>()
        // The first task throws, to show that the queue still moves on.
        queue.execute { order.add(1); throw IllegalStateException() }
        queue.execute { order.add(2) }
        // Only one task reaches the executor while the first is in flight.
        assertEquals(1, handed.size)
        assertThrows(IllegalStateException::class.java) { handed[0].run() }
        // Finishing the first task, even by throwing, hands on the second.
        assertEquals(2, handed.size)
        handed[1].run()
        assertEquals(listOf(1, 2), order)
        // After both tasks, the single permit is free again.
        assertEquals(1, queue.permits.availablePermits())
    }

    @Test fun kind11RemovesListenerEverywhere() {
        val registry = ActiveListenerManager(StorageTask())
        val listener = Any()
        registry.listenerQueue.add(listener)
        registry.handlerMap[listener] = "handler"
        val tracker = ActivityLifecycleTracker.INSTANCE.listeners
        tracker[listener] = Robolectric.buildActivity(Activity::class.java).get()
        TaskRunnable(11, registry, listener).run()
        // The listener is gone from the listener queue, the handler map and the shared lifecycle
        // tracker.
        assertTrue(registry.listenerQueue.isEmpty() && registry.handlerMap.isEmpty() && !tracker.containsKey(listener))
        // A null listener throws NullPointerException instead of being ignored.
        assertThrows(NullPointerException::class.java) { TaskRunnable(11, registry, null).run() }
    }

    @Test fun kind12JoinsDispatcherOnceActivityIsCreated() {
        val controller = Robolectric.buildActivity(BaseActivity::class.java)
        val dispatcher = BackDispatcher()
        TaskRunnable(12, controller.get(), dispatcher).run()
        // Before onCreate the observer is registered but hasn't run, so no invoker is set.
        assertNull(dispatcher.invoker)
        controller.create()
        assertSame(controller.get().onBackInvokedDispatcher, dispatcher.invoker)
        val late = BackDispatcher()
        TaskRunnable(12, controller.get(), late).run()
        // After creation, a new observer runs as soon as it is added.
        assertNotNull(late.invoker)
    }

    @Test fun kind14ForwardsSnapshotEvent() {
        val event = SnapshotEvent(emptyMap())
        TaskRunnable(14, SnapshotListener(SinkHolder(sink)), event).run()
        assertEquals(listOf(event), events)
    }

    @Test fun kind15ForwardsList() {
        val list = listOf("change")
        TaskRunnable(15, ListEventForwarder(sink), list).run()
        assertEquals(listOf(list), events)
    }

    @Test fun kind16InstallsProfileAfterFiveToSixSeconds() {
        val app = RuntimeEnvironment.getApplication()
        val marker = File(app.filesDir, "profile.installed")
        // Kind 16 takes no target; the application context is its argument.
        TaskRunnable(16, null, app).run()
        // The install is delayed: nothing has happened by 4999 ms, and it is done by 5999 ms,
        // inside the five-to-six-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertFalse(marker.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(marker.exists())
    }

    @Test fun kind27CompletesTaskOrRethrowsFailure() {
        val source = TaskCompletionSource<Any?>()
        TaskRunnable(27, source, Callable { "value" }).run()
        assertEquals("value", source.task.result)
        val failed = TaskCompletionSource<Any?>()
        val error = IOException()
        // A failure is stored on the task and also rethrown, wrapped in a RuntimeException whose
        // cause is the original.
        val thrown = assertThrows(RuntimeException::class.java) { TaskRunnable(27, failed, Callable { throw error }).run() }
        assertSame(error, thrown.cause)
        assertSame(error, failed.task.exception)
    }

    @Test fun kind28ReleasesSemaphoreWhenTaskReturnsOrThrows() {
        val queue = SyncerQueue()
        TaskRunnable(28, queue, Runnable {}).run()
        // Each run releases one permit, starting from zero.
        assertEquals(1, queue.semaphore.availablePermits())
        assertThrows(IllegalStateException::class.java) { TaskRunnable(28, queue, Runnable { throw IllegalStateException() }).run() }
        // The throwing task still releases its permit, giving two.
        assertEquals(2, queue.semaphore.availablePermits())
    }

    @Test fun otherKindRecordsStartTimeThenRuns() {
        val queue = TimedQueue()
        val before = System.currentTimeMillis()
        var recorded = 0L
        // An unlisted kind, here 29, stamps lastRunTime before the runnable runs, so the runnable
        // sees a time no earlier than the test's start.
        TaskRunnable(29, queue, Runnable { recorded = queue.lastRunTime }).run()
        assertTrue(recorded >= before)
    }
}
