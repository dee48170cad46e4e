/*
 * Plain stand-in for the separate voice module's service and its voice server: no audio. It only
 * holds the current voice connection (hunt radio or listening to a dog) until it is left.
 */
package fi.zensavio.voice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class VoiceService : Service() {
    data class Connection(val mode: String, val room: String, val title: String, val server: String, val token: String)

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile
        var current: Connection? = null
            private set

        fun join(context: Context, connection: Connection) {
            current = connection
            context.startService(Intent(context, VoiceService::class.java))
        }

        fun leave(context: Context) {
            current = null
            context.stopService(Intent(context, VoiceService::class.java))
        }
    }
}
