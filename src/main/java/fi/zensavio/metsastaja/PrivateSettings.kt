/*
 * The app's private key-value store (token, userId, name, lease), kept in MODE_PRIVATE shared
 * preferences. get gives "" for a key that was never set.
 */
package fi.zensavio.metsastaja

import android.content.Context

class PrivateSettings(context: Context) {
    private val prefs = context.getSharedPreferences("private-settings", Context.MODE_PRIVATE)

    fun get(key: String): String = prefs.getString(key, "").orEmpty()

    // commit() so a value is stored before the caller goes on, e.g. the lease before the service starts.
    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
}
