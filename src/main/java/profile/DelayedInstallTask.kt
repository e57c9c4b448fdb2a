package profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object AsyncHandlers {
    /**
     * Messages from this handler are asynchronous, so sync barriers on the looper don't hold them
     * back.
     */
    @JvmStatic fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

/**
 * Any kind other than 0 does nothing.
 */
class DelayedInstallTask(private val context: Context, private val kind: Int) : Runnable {
    // Kind 0 installs the profile: the marker file holds the time of install.
    override fun run() {
        if (kind == 0) File(context.filesDir, "profile.installed").writeText(System.currentTimeMillis().toString())
    }
}
