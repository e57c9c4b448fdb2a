// Stand-in for the host app's task listener registry (D_2) and its task (v_2), which no registry serves.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class v_2 {
    @JvmField val a = Any()
}

class D_2(@JvmField val d: v_2) {
    @JvmField val b = ConcurrentLinkedQueue<Any?>()
    @JvmField val c = HashMap<Any?, Any?>()
}
