// Stand-in for the host engine's background messaging service, which does not run here: its executor
// keeps each handed message and counts the caller's latch down.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        @JvmField val handed = ArrayList<Intent>()

        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
            synchronized(handed) { handed.add(intent) }
            latch.countDown()
        }
    }

    companion object {
        @JvmField val flutterBackgroundExecutor = BackgroundExecutor()
    }
}
