// Stand-in for the Firestore library's logger, which no registry serves: writes to android.util.Log.
package com.google.firebase.firestore.util

import android.util.Log

object Logger {
    private const val TAG = "Firestore"

    // Whether debug messages are logged.
    @JvmStatic fun isDebugEnabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    // Level 1 logs at debug, any higher level at warning.
    @JvmStatic fun doLog(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }

    @JvmStatic fun debug(tag: String, format: String, vararg args: Any?) = doLog(1, tag, format, *args)

    @JvmStatic fun warn(tag: String, format: String, vararg args: Any?) = doLog(2, tag, format, *args)
}
