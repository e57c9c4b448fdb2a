/*
 * Defines an error that carries an ErrorCode, a snapshot of documents by key, and a listener that
 * reaches its sink through a holder.
 */
package store

import events.SinkHolder
import model.DocumentKey

enum class ErrorCode { CANCELLED, UNKNOWN }

class FirestoreError(message: String, @JvmField val code: ErrorCode) : Exception(message)

class SnapshotEvent(@JvmField val documents: Map<DocumentKey, Any?>)

class SnapshotListener(@JvmField val sinkHolder: SinkHolder)
