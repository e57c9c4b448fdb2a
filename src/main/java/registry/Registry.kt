/*
 * Runs the onLoaded callbacks in order on notifyLoaded, and holds a process-wide initialized flag
 * that initialize sets.
 */
package registry

class Registry {
    @JvmField val onLoaded = ArrayList<Runnable>()

    fun notifyLoaded() = onLoaded.forEach { it.run() }
}

object Bootstrap {
    @Volatile @JvmField var initialized = false

    @JvmStatic fun initialize() {
        initialized = true
    }
}
