/*
 * Connects a BackDispatcher to an activity's back-invocation dispatcher once the activity is
 * created. BaseActivity notifies its LifecycleRegistry after the platform onCreate. The registry
 * then runs each BackObserver, which copies the activity's onBackInvokedDispatcher into its
 * dispatcher. Observers added after creation run at once, so they work whether they are added
 * before or after creation.
 */
package activity

import android.app.Activity
import android.os.Bundle
import android.window.OnBackInvokedDispatcher

class BaseActivity : Activity() {
    @JvmField val lifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.onActivityCreated()
    }
}

class LifecycleRegistry {
    private val observers = ArrayList<BackObserver>()
    private var created = false

    // An observer added once the activity is created is told at once.
    fun addObserver(observer: BackObserver) {
        observers.add(observer)
        if (created) observer.onCreate()
    }

    fun onActivityCreated() {
        created = true
        observers.forEach { it.onCreate() }
    }
}

class BackObserver(private val dispatcher: BackDispatcher, private val activity: BaseActivity) {
    fun onCreate() {
        dispatcher.invoker = activity.onBackInvokedDispatcher
    }
}

class BackDispatcher {
    @JvmField var invoker: OnBackInvokedDispatcher? = null
}
