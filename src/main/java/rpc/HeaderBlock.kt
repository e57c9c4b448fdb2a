/*
 * Carries call metadata. A status is OK only for code 0. Header key names are lowercased and
 * checked against a fixed character set. A header block stores names and values as ASCII bytes.
 * SerialQueue hands tasks to an executor one at a time, and its single permit marks that a task is
 * in flight.
 */
package rpc

import dispatch.TaskRunnable
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

data class CallStatus(val code: Int, val description: String?) {
    fun isOk() = code == 0
}

open class MetadataKey(name: String) {
    @JvmField val name = name.lowercase(Locale.ROOT)

    init {
        // The lowercased name is checked, so "Date" passes as "date", while a space or colon
        // throws IllegalArgumentException.
        require(this.name.all { it in VALID_CHARS }) { "Invalid character in key name: $name" }
    }

    companion object {
        @JvmField val VALID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz-_."
    }
}

class AsciiKey(name: String, @JvmField val marshaller: (ByteArray) -> String) : MetadataKey(name)

class HeaderBlock(vararg headers: Pair<String, String>) {
    private val names = headers.map { it.first.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII) }
    private val values = headers.map { it.second.toByteArray(Charsets.US_ASCII) }
    @JvmField val size = headers.size

    fun keyBytes(i: Int) = names[i]

    // The last value under the key's name, or null.
    fun get(key: AsciiKey): String? {
        // Names are compared after decoding them as ASCII; with two "via" headers, the second
        // one's value is returned.
        val i = names.indexOfLast { String(it, Charsets.US_ASCII) == key.name }
        return if (i < 0) null else key.marshaller(values[i])
    }

    companion object {
        @JvmField val ASCII_MARSHALLER: (ByteArray) -> String = { String(it, Charsets.US_ASCII) }
    }
}

// Runs its tasks on the executor one at a time, in the order they were queued.
class SerialQueue(private val executor: Executor) : Executor {
    @JvmField val permits = Semaphore(1)
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun execute(r: Runnable) {
        tasks.add(r)
        scheduleNext()
    }

    fun scheduleNext() {
        // When the permit is already taken, a task is in flight, and the new task waits in the
        // queue.
        if (!permits.tryAcquire()) return
        val next = tasks.poll()
        // With nothing queued, the permit goes back at once, so the next execute can hand its task
        // over directly.
        if (next == null) permits.release() else executor.execute(TaskRunnable(10, this, next))
    }
}
