package fi.zensavio.metsastaja

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import org.json.JSONObject

/** Sharing status kept in preferences, plus the stored lease. */
object SharingState {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("sharing-status", Context.MODE_PRIVATE)
    /**
     * Null when no lease is stored or the stored value does not parse as JSON.
     */
    fun lease(c: Context) = runCatching { JSONObject(PrivateSettings(c).get("lease")) }.getOrNull()
    fun isCurrent(c: Context, id: String) = lease(c)?.optString("id") == id
    fun stop(c: Context) {
        // commit() writes synchronously, so the flags are stored before the service receives STOP.
        prefs(c).edit().putBoolean("running", false).putBoolean("stopPending", true).commit()
        c.startService(Intent(c, SharingService::class.java).setAction("STOP"))
    }
    /**
     * Stops the given lease on the server and clears the pending stop flag if it is the current lease.
     * Returns true, or throws when the remote stop fails with another error.
     */
    @Suppress("SwallowedException")
    fun cancelRemote(c: Context, lease: JSONObject, token: String): Boolean {
        try {
            HunterApi.request("/api/mobile/shares/${lease.getString("id")}/stop", JSONObject(), token)
        } catch (e: ApiError) {
            // 401, 404 and 409 are treated as already stopped.
            if (e.status !in listOf(401, 404, 409)) throw e
        }
        val id = lease.getString("id")
        // stopPending is cleared only for the stored lease, so stopping an older lease leaves a
        // newer lease's pending stop in place.
        if (isCurrent(c, id)) prefs(c).edit().putBoolean("stopPending", false).apply()
        return true
    }
}
