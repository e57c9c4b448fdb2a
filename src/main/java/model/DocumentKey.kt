/*
 * A document key is its path. DocumentKeySet wraps a set of keys, so inserting a key that is
 * already there adds no duplicate.
 */
package model

data class DocumentKey(val path: String) {
    companion object {
        @JvmField val EMPTY_KEY_SET = DocumentKeySet(emptySet())
    }
}

// Immutable: insert returns a new set.
class DocumentKeySet(private val keys: Set<DocumentKey>) : Iterable<DocumentKey> by keys {
    fun insert(key: DocumentKey) = DocumentKeySet(keys + key)
}
