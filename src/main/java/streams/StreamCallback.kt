/*
 * Ties a stream callback to the one managed stream it acts on.
 */
package streams

import remote.ManagedStream

class StreamCallback(@JvmField val stream: ManagedStream)
