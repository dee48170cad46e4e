/*
 * Plain stand-in for the separate voice module's screen: no audio. Opened with extras (mode,
 * room, title, server, token) it makes that the current connection; without extras it shows the
 * current one, or that there is none. Its button ends the connection.
 */
package fi.zensavio.voice

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class VoiceActivity : Activity() {
    private lateinit var state: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("room")?.let { room ->
            VoiceService.join(this, VoiceService.Connection(
                intent.getStringExtra("mode").orEmpty(), room, intent.getStringExtra("title").orEmpty(),
                intent.getStringExtra("server").orEmpty(), intent.getStringExtra("token").orEmpty()))
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        state = TextView(this).apply { textSize = 18f }
        column.addView(state)
        column.addView(Button(this).apply {
            text = "Lopeta ääniyhteys"
            setOnClickListener { VoiceService.leave(this@VoiceActivity); show() }
        })
        setContentView(column)
        show()
    }

    private fun show() {
        val connection = VoiceService.current
        state.text = when {
            connection == null -> "Ei ääniyhteyttä."
            connection.mode == "radio" -> "Jahdin radiopuhelin · ${connection.title}"
            else -> "Kuuntelet koiraa · ${connection.title}"
        }
    }
}
