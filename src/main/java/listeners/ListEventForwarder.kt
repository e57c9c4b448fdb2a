/*
 * Holds the event sink that this forwarder sends to.
 */
package listeners

import events.EventSink

class ListEventForwarder(@JvmField val sink: EventSink)
