/*
 * Builds a screen that switches area alerts on or off for one hunt, which it takes from the
 * launching intent's "hunt" and "name" extras. The layout is built in code, and a single
 * background worker fetches the hunt's rules from the server, then posts the formatted list or the
 * error back to the UI thread. Switching on runs prepare, then the permission callback if needed,
 * then begin, which writes the hunt to GeofenceService's preferences and starts the foreground
 * service; switching off calls GeofenceService.stop. Those preferences are the state shared with
 * the service: the button label and status text are re-read from them after each click and once a
 * second between onResume and onPause.
 */
package fi.zensavio.metsastaja

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.ArrayList
import java.util.concurrent.Executors
import org.json.JSONArray

class GeofenceActivity : Activity() {

    /**
     * Runs the rules fetch off the main thread; onDestroy calls shutdownNow on it, which
     * interrupts a fetch still in progress.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so tick runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var toggle: Button
    // Re-reads the service state once a second while the screen is visible.
    private val tick = object : Runnable {
        // Re-posts itself, so the single post in onResume starts a loop that only the
        // removeCallbacks call in onPause ends.
        override fun run() { refresh(); handler.postDelayed(this, 1_000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val green = Color.rgb(32, 60, 48)
        val cream = Color.rgb(244, 245, 234)
        val scroll = ScrollView(this).apply { setBackgroundColor(green) }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(25), dp(24), dp(25))
        }
        scroll.addView(body)
        setContentView(scroll)
        // Pads the scroll view by the system bar insets so content stays clear of the status and
        // navigation bars. API 30 and later read WindowInsets.Type.systemBars; older versions use
        // the deprecated systemWindowInset fields. The insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val b = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                v.setPadding(b.left, b.top, b.right, b.bottom)
                insets
            } else {
                @Suppress("DEPRECATION") v.setPadding(insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop, insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom); insets
            }
        }
        addText(cream, body, "Aluehälytykset", 28f)
        addText(cream, body, intent.getStringExtra("name") ?: "Jahti", 20f)
        status = addText(cream, body, "Geofencing pois päältä")
        addText(cream, body,
            "Valittuun jahtiin suunnitellut aluerajat tarkistetaan. Koirien ja muiden metsästäjien hälytykset saadaan palvelimelta noin 10 sekunnin välein. Oman sijaintisi aluerajat tarkistetaan myös laitteessa, kun verkkoyhteys puuttuu.")
        addText(cream, body,
            "Hyväksymällä sallit oman tarkan sijaintisi tarkistamisen tätä toimintoa varten myös näyttö sammutettuna. Tämä toiminto ei aloita oman sijaintisi jakamista muille. GPS:n epätarkkuus, turvamarginaali ja vahvistusviive vaikuttavat hälytyksen ajankohtaan.",
            14f)
        // Decides by the stored "enabled" flag, not by the button text. Stopping takes effect at
        // once, but enabling may wait for a permission dialog, so the refresh right after the
        // click can still show off until the result or the next tick.
        toggle = addButton(green, body, "Ota aluehälytykset käyttöön") {
            if (GeofenceService.prefs(this).getBoolean("enabled", false)) GeofenceService.stop(this)
            else prepare()
            refresh()
        }
        val rules = addText(cream, body, "Ladataan jahdin aluerajoja…", 14f)
        // Any failure, including a response without "rules", ends in showError on the UI thread.
        worker.execute {
            try {
                val huntId = intent.getStringExtra("hunt")
                val response = HunterApi.request("/api/geofence/feed?hunt=$huntId", token = HunterApi.token(this))
                val array = response.getJSONArray("rules")
                runOnUiThread { showRules(rules, array) }
            } catch (error: Exception) { runOnUiThread { showError(rules, error) } }
        }
        addButton(green, body, "Suunnittele verkkopalvelussa") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://hunting-planner.example")))
        }
        addButton(green, body, "Takaisin kartalle") { finish() }
    }

    /**
     * Adds the view to parent as a side effect and returns it so callers can keep it, as with
     * status and rules.
     */
    private fun addText(color: Int, parent: LinearLayout, value: String, size: Float = 16f): TextView =
        TextView(this).apply {
            text = value; textSize = size; setTextColor(color)
            setPadding(0, dp(10), 0, dp(10))
            parent.addView(this)
        }

    /**
     * Full width, 58 dp tall with 10 dp above; color sets only the label, and the background tint
     * is fixed.
     */
    private fun addButton(color: Int, parent: LinearLayout, label: String, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label; isAllCaps = false; setTextColor(color)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(220, 160, 98))
            parent.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58)).apply { topMargin = dp(10) })
            setOnClickListener { onClick() }
        }

    /**
     * The fetch can finish after the activity is gone, hence the isDestroyed check. Each rule
     * becomes one paragraph, and an unknown mode reads as both directions, e.g. name "Raja", mode
     * "exit", bufferMeters 50, dwellSeconds 30 gives "Raja · poistuminen · 50 m · 30 s".
     */
    private fun showRules(target: TextView, array: JSONArray) {
        if (isDestroyed) return
        target.text = if (array.length() == 0) "Jahdissa ei ole päällä olevia aluerajoja. Valitse rajat verkkopalvelun Karttasuunnittelu-näkymässä."
        else (0 until array.length()).joinToString("\n\n") { index ->
            val item = array.getJSONObject(index)
            val mode = when (item.getString("mode")) {
                "exit" -> "poistuminen"
                "enter" -> "saapuminen"
                else -> "molemmat suunnat"
            }
            "${item.getString("name")} · $mode · ${item.getInt("bufferMeters")} m · ${item.getInt("dwellSeconds")} s"
        }
    }
    private fun showError(target: TextView, error: Exception) {
        // Uses a generic message when the exception carries none.
        if (!isDestroyed) target.text = error.message ?: "Aluerajojen haku epäonnistui."
    }

    /**
     * Converts dp to pixels and truncates, e.g. 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Asks only for what is missing: coarse location goes along with fine, and notification
     * permission exists only from API 33. Request code 43 links the request to
     * onRequestPermissionsResult; with nothing missing, begin runs at once.
     */
    private fun prepare() {
        val permissions = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (permissions.isEmpty()) begin() else requestPermissions(permissions.toTypedArray(), 43)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 43) {
            // Checks the current permission state rather than grantResults. Coarse location alone
            // is not enough; fine location and, on API 33 and later, notifications are both
            // required.
            val notificationsAllowed = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                notificationsAllowed) begin() else status.text = "Aluehälytykset tarvitsevat tarkan sijainnin ja ilmoitusten luvat."
        }
    }

    private fun begin() {
        val huntId = intent.getStringExtra("hunt").orEmpty()
        // Without a hunt id nothing is stored or started, and the screen stays off.
        if (huntId.isEmpty()) return
        GeofenceService.prefs(this).edit()
            .putString("hunt", huntId)
            .putString("name", intent.getStringExtra("name"))
            .putBoolean("enabled", true).commit()
        try {
            startForegroundService(Intent(this, GeofenceService::class.java))
        } catch (error: Exception) {
            // If the platform refuses the start, the flag is reset so refresh shows the feature as
            // off again.
            GeofenceService.prefs(this).edit().putBoolean("enabled", false).apply()
            status.text = "Aluehälytykset eivät käynnistyneet. Avaa sovellus ja yritä uudelleen."
        }
    }

    private fun refresh() {
        // Returns until onCreate has set status.
        if (!::status.isInitialized) return
        val prefs = GeofenceService.prefs(this)
        val enabled = prefs.getBoolean("enabled", false)
        toggle.text = if (enabled) "Lopeta aluehälytykset" else "Ota aluehälytykset käyttöön"
        // When on, the text shows the stored name and then the service's status line. The last
        // alert is appended after a blank line only when it is non-empty.
        status.text = (if (!enabled) "Geofencing pois päältä" else
            "PÄÄLLÄ · ${prefs.getString("name", "")}\n${prefs.getString("status", "")}") +
            prefs.getString("lastAlert", "")!!.takeIf { it.isNotEmpty() }?.let { "\n\nViimeisin hälytys: $it" }.orEmpty()
    }

    override fun onResume() { super.onResume(); handler.post(tick) }
    /**
     * Removing tick here stops the once-a-second polling while the screen is hidden.
     */
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
