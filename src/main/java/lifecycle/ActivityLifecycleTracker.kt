/*
 * Maps listeners to activities in a single shared instance; removal holds the map's lock while it
 * removes.
 */
package lifecycle

import android.app.Activity

class ActivityLifecycleTracker {
    @JvmField val listeners = HashMap<Any?, Activity>()

    fun remove(listener: Any?) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    companion object {
        @JvmField val INSTANCE = ActivityLifecycleTracker()
    }
}
