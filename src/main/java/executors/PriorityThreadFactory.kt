/*
 * Holds a thread priority and an optional StrictMode thread policy, plus a concrete settable
 * future type.
 */
package executors

import android.os.StrictMode
import futures.SettableFutureBase

class DelegateFuture : SettableFutureBase()

class PriorityThreadFactory(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
