/*
 * Checks task kind 4, which restores the stored app check token from shared preferences. Each case
 * writes a type and token pair and starts the store with the token "current". Every case expects
 * the task to succeed with a null result, whatever the stored data.
 */
package dispatch

import appcheck.AppCheckStorage
import appcheck.AppCheckStore
import appcheck.AppCheckToken
import com.google.android.gms.tasks.TaskCompletionSource
import inject.Provider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val TYPE = "com.google.firebase.appcheck.TOKEN_TYPE"
private const val TOKEN = "com.google.firebase.appcheck.APP_CHECK_TOKEN"

@RunWith(RobolectricTestRunner::class)
class AppCheckTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", 0)

    // Runs kind 4 on the stored pair and gives the store's token afterwards.
    private fun restore(type: String?, token: String?): String? {
        // Clearing first means earlier cases leave no entries, and putString with null removes the
        // key, which stands for a missing entry.
        prefs.edit().clear().putString(TYPE, type).putString(TOKEN, token).commit()
        val store = AppCheckStore(AppCheckStorage(Provider { prefs }))
        store.token = AppCheckToken("current")
        val source = TaskCompletionSource<Any?>()
        TaskRunnable(4, store, source).run()
        assertTrue(source.task.isSuccessful)
        assertNull(source.task.result)
        return store.token?.token
    }

    @Test fun kind4RestoresSerializedOrRawToken() {
        assertEquals("serialized", restore("SERIALIZED", """{"token":"serialized"}"""))
        assertEquals("raw", restore("RAW", "raw"))
    }

    @Test fun kind4UnknownTypeRemovesBothEntries() {
        assertEquals("current", restore("OTHER", "raw"))
        assertFalse(prefs.contains(TYPE) || prefs.contains(TOKEN))
    }

    @Test fun kind4MissingEntryOrUnreadableJsonKeepsCurrentToken() {
        assertEquals("current", restore(null, "raw"))
        assertEquals("current", restore("RAW", null))
        // Unreadable JSON keeps the current token and still lets the task succeed.
        assertEquals("current", restore("SERIALIZED", "not json"))
    }
}
