/*
 * A provider returns a value on demand; a deferred handler receives one.
 */
package inject

fun interface Provider {
    fun get(): Any?
}

fun interface DeferredHandler {
    fun handle(provider: Provider)
}
