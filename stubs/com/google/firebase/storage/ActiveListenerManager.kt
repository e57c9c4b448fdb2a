// Stand-in for Firebase Storage's listener registry of a task (ActiveListenerManager) and the task
// (StorageTask), which no registry serves.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class StorageTask {
    @JvmField val syncObject = Any()
}

class ActiveListenerManager(@JvmField val task: StorageTask) {
    @JvmField val listenerQueue = ConcurrentLinkedQueue<Any?>()
    @JvmField val handlerMap = HashMap<Any?, Any?>()
}
