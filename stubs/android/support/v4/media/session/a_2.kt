// Stand-in for the host app's logger, which no registry serves: writes to android.util.Log.
package android.support.v4.media.session

import android.util.Log

object a_2 {
    private const val TAG = "Firestore"

    // Whether debug messages are logged.
    @JvmStatic fun N(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    // Level 1 logs at debug, any higher level at warning.
    @JvmStatic fun s(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }

    @JvmStatic fun q(tag: String, format: String, vararg args: Any?) = s(1, tag, format, *args)

    @JvmStatic fun n0(tag: String, format: String, vararg args: Any?) = s(2, tag, format, *args)
}
