/*
 * Models an app check token and the two ways to rebuild one: from a JSON object's "token" string
 * field, or from the raw string. TokenType names which of the two forms was stored. AppCheckStore
 * holds the current token next to the storage whose provider yields the preferences that hold it.
 */
package appcheck

import inject.Provider
import org.json.JSONException
import org.json.JSONObject

class AppCheckLog(@JvmField val tag: String) {
    companion object {
        @JvmField val LOGGER = AppCheckLog("AppCheck")
    }
}

// prefsProvider gives the SharedPreferences that hold the stored token.
class AppCheckStorage(@JvmField val prefsProvider: Provider)

class AppCheckStore(@JvmField val storage: AppCheckStorage) {
    @JvmField var token: AppCheckToken? = null
}

enum class TokenType { SERIALIZED, RAW }

class AppCheckToken(@JvmField val token: String) {
    companion object {
        // Null when the JSON can't be read.
        @JvmStatic fun fromSerialized(json: String): AppCheckToken? =
                try {
                    AppCheckToken(JSONObject(json).getString("token"))
                } catch (e: JSONException) {
                    null
                }

        @JvmStatic fun fromRawToken(token: String) = AppCheckToken(token)
    }
}
