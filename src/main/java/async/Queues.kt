package async

import java.util.concurrent.Semaphore

/**
 * Starts with no permits, so a waiter blocks until the first task finishes.
 */
class SyncerQueue {
    // A waiter acquires it; each finished task releases one permit.
    @JvmField val semaphore = Semaphore(0)
}

class TimedQueue {
    /**
     * Epoch milliseconds of the latest task start; 0 before any task has run.
     */
    @JvmField var lastRunTime = 0L
}
