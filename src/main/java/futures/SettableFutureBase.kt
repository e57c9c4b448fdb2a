package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class SettableFutureBase {
    // Null until set: NULL for a null result, a Failure, or the result itself.
    @Volatile @JvmField var value: Any? = null
    private val done = CountDownLatch(1)

    fun get(): Any? {
        // Blocks with no timeout until complete is called.
        done.await()
        val result = value
        if (result is Failure) throw ExecutionException(result.cause)
        // NULL tells a null result apart from null meaning not set yet.
        return if (result === NULL) null else result
    }

    class Failure(@JvmField val cause: Throwable)

    class AtomicHelper {
        /**
         * The updater binds by name, so the field must stay volatile and be named value.
         */
        private val updater = AtomicReferenceFieldUpdater.newUpdater(SettableFutureBase::class.java, Any::class.java, "value")

        fun casValue(future: SettableFutureBase, expect: Any?, update: Any?) = updater.compareAndSet(future, expect, update)
    }

    companion object {
        /**
         * A private sentinel that is only ever compared by identity.
         */
        @JvmField val NULL = Any()
        @JvmField val ATOMIC_HELPER = AtomicHelper()

        // Wakes the waiters once the value is set.
        @JvmStatic fun complete(future: SettableFutureBase) = future.done.countDown()
    }
}
