/*
 * Offers a voice menu whose choices open a hunt radio room, listen to a dog, or set who may listen
 * to the user's own dogs. The `workspace` and `hunt` lambdas are read again at each action, so
 * choices reflect the current data. Rooms open in `VoiceActivity` with the current API token.
 * Policy changes are posted to `HunterApi` on the `worker` executor, and the result toast is shown
 * back on the UI thread.
 */
package fi.zensavio.metsastaja

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast

import fi.zensavio.voice.VoiceActivity

import java.util.concurrent.Executor

import org.json.JSONObject

class VoiceControls(
    private val activity: Activity,
    private val worker: Executor,
    private val workspace: () -> JSONObject?,
    private val hunt: () -> String,
) {
    fun menu() {
        AlertDialog.Builder(activity).setTitle("Puhe ja koiran kuuntelu")
            .setItems(arrayOf("Jahdin radiopuhelin", "Kuuntele koiraa", "Omien koirien kuunteluluvat",
                "Avaa nykyinen ääniyhteys")) { _, i ->
                when (i) {
                    // The indexes follow the item order: 1 lists every dog for listening, while 2
                    // lists only the user's dogs for editing permissions.
                    0 -> radio(); 1 -> dog(false); 2 -> dog(true)
                    3 -> activity.startActivity(Intent(activity, VoiceActivity::class.java)) }
                }.setNegativeButton("Sulje", null).show()
    }

    private fun message(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    private fun open(mode: String, id: String, title: String) = activity.startActivity(Intent(activity, VoiceActivity::class.java)
        .putExtra("mode", mode).putExtra("room", id).putExtra("title", title)
        .putExtra("server", "https://voice-server.example").putExtra("token", HunterApi.token(activity)))

    private fun radio() {
        // The hunt counts only if its id equals `hunt()` and its state is "active" or "paused". A
        // missing workspace, an unknown id or any other state leads to the hint message.
        val active = workspace()?.optJSONArray("hunts")?.objects()
            ?.firstOrNull { it.optString("id") == hunt() }
            ?.takeIf { it.optString("state") in listOf("active", "paused") }
        if (active == null) message("Valitse käynnissä oleva jahti, johon kuulut.") else open("radio", active.getString("id"), active.getString("name"))
    }
    private fun dog(policyMode: Boolean) {
        val uid = PrivateSettings(activity).get("userId")
        // In policy mode, only dogs whose `ownerId` equals the stored `userId` remain.
        val dogs = workspace()?.optJSONArray("dogs")?.objects().orEmpty().filter { !policyMode || it.optString("ownerId") == uid }
        // `message` returns Unit, so this both shows the toast and ends the method.
        if (dogs.isEmpty()) return message("Tässä porukassa ei ole valintaan sopivia koiria.")
        AlertDialog.Builder(activity).setTitle(if (policyMode) "Kenen koiran kuunteluluvat?" else "Kuuntele koiraa")
            .setItems(dogs.map { it.getString("name") }.toTypedArray()) { _, i ->
                val d = dogs[i]; if (policyMode) policy(d) else open("listen", d.getString("id"), d.getString("name")) }
            .setNegativeButton("Peruuta", null).show()
    }
    private fun policy(d: JSONObject) {
        // The hunt is captured when the dialog opens, so a later hunt change does not alter the
        // `huntId` that is saved.
        val currentHunt = hunt()
        AlertDialog.Builder(activity).setTitle("${d.getString("name")} · kuuntelulupa")
            .setMessage("Vain omistaja saa aluksi kuunnella. Voit sallia myös valitun jahdin osallistujat. Koiran sijainnin pitää olla jaettu samaan jahtiin, ja koirapuhelimessa pitää sallia kuunteluvalmius erikseen.")
            .setPositiveButton("Salli valitulle jahdille") { _, _ -> save(d, "hunt", currentHunt) }
            .setNeutralButton("Vain omistaja") { _, _ -> save(d, "owner", "") }
            .setNegativeButton("Peruuta", null).show()
    }
    private fun save(d: JSONObject, audience: String, hid: String) {
        val t = HunterApi.token(activity)
        // The token is read before the background task starts. Toasts go through `runOnUiThread`
        // because this block runs on the `worker` executor.
        worker.execute { try {
            HunterApi.request("/api/dogs/${d.getString("id")}/audio-policy",
                JSONObject().put("audience", audience).put("huntId", hid), t)
            activity.runOnUiThread { message(if (audience == "hunt") "Kuuntelu sallittu tämän jahdin osallistujille." else "Kuuntelu sallittu vain omistajalle.") }
        } catch (e: Exception) { activity.runOnUiThread { message(e.message ?: "Kuuntelulupa ei tallentunut.") } } }
    }
}
