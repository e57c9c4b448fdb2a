/*
 * Defines a one-method event receiver and a holder whose sink may be null.
 */
package events

fun interface EventSink {
    fun send(event: Any?)
}

class SinkHolder(@JvmField val sink: EventSink?)
