/*
 * LazySet keeps providers until its values set exists. OptionalProvider's delegate yields null
 * until it is replaced, and its handler receives the provider that is supplied.
 */
package components

import inject.DeferredHandler
import inject.Provider

class LazySet {
    @JvmField val providers: MutableSet<Provider> = HashSet()
    // Null until the set is materialized.
    @JvmField var values: MutableSet<Any?>? = null
}

class OptionalProvider(@JvmField var handler: DeferredHandler?) {
    @Volatile @JvmField var delegate: Provider = NOT_PROVIDED

    companion object {
        @JvmField val NOT_PROVIDED = Provider { null }
    }
}
