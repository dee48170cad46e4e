/*
 * Runs the app's one activity, which has a login screen and a workspace screen. The login screen
 * trades email and password for a token. The workspace screen shows club and hunt pickers, a
 * WebView map fed with workspace and live JSON, and controls for sharing the user's own location.
 * Network calls run on one background thread and post back through onUi, which drops any reply
 * whose generation counter or token no longer matches the values captured when it was sent.
 * applyWorkspace fills the pickers and starts poll, which refetches live data every 5 or 60
 * seconds while the activity is resumed. The map only gets JavaScript calls after its page has
 * loaded.
 */
package fi.zensavio.metsastaja

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import fi.zensavio.metsastaja.brand.Branding
import fi.zensavio.voice.VoiceService

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import org.json.JSONObject

/**
 * Top-level entry point that hands a location reading to the activity's locateReceived. follow
 * decides whether the map also recentres on it.
 */
internal fun receiveLocateFix(activity: MainActivity, follow: Boolean, location: Location?) =
    activity.locateReceived(follow, location)

/**
 * Keeps all screen state in its own fields and rebuilds the whole view tree when it switches
 * between the login and workspace screens. Replies from the worker thread are applied only on the
 * main thread.
 */
class MainActivity : Activity() {
    private val green = Color.rgb(32, 60, 48)
    private val cream = Color.rgb(244, 245, 234)
    private val orange = Color.rgb(220, 160, 98)
    // Main-thread handler that carries the 2-second status tick, the live-poll tick and the
    // delayed location cleanup. onDestroy clears all of them.
    private val handler = Handler(Looper.getMainLooper())
    // One thread for every network and queue call, so requests run one after another in the order
    // they were submitted.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // Bumped whenever the screen or selection changes so that late results from older requests are ignored.
    private var generation = 0
    // Only ever 5 or 60. poll sets it from each live reply and uses it to schedule the next fetch.
    private var refreshSeconds = 60
    // True between onResume and onPause. poll, locate and locateReceived do nothing while it is
    // false.
    private var resumed = false
    // Set while applyWorkspace replaces the spinner adapters, so the selection listeners ignore
    // the selections that applyWorkspace itself makes.
    private var binding = false
    // An empty clubId means no club is chosen yet, and loadWorkspace then asks the server without
    // a club parameter. An empty huntId selects the own-dogs entry that always sits first in the
    // hunt list.
    private var clubId = ""
    private var huntId = ""
    // The last applied workspace reply. Its non-null state gates polling, status updates and the
    // share flow.
    private var workspace: JSONObject? = null
    // The latest live reply for the current club and hunt. It is set to null whenever the
    // selection changes, so a stale live layer is never repainted.
    private var snapshot: JSONObject? = null
    // Each list holds (id, label) pairs whose indices match the positions of the matching
    // spinner's adapter.
    private var clubItems: List<Pair<String, String>> = emptyList()
    private var huntItems: List<Pair<String, String>> = emptyList()
    private var map: WebView? = null
    // Becomes true only when the map page has finished loading. It is reset whenever container
    // discards the WebView.
    private var mapReady = false
    // Kept so that the next locate call and onPause can unregister the GPS listener.
    private var locateListener: LocationListener? = null
    // fetchInFlight allows at most one live request at a time. A poll that arrives during a
    // request only sets fetchQueued, and the running request then reschedules itself with no
    // delay.
    private var fetchInFlight = false
    private var fetchQueued = false

    private lateinit var root: LinearLayout
    private lateinit var clubSpinner: Spinner
    private lateinit var huntSpinner: Spinner
    private lateinit var connection: TextView
    private lateinit var status: TextView
    private lateinit var shareButton: Button
    private lateinit var loginError: TextView

    // The suppliers return the workspace only while it belongs to the selected club, so an older
    // club's data is never passed on. Results from management come back through applyWorkspace
    // together with the hunt to select.
    internal val management by lazy {
        HuntManagement(
            this,
            worker,
            { workspace?.takeIf { it.optString("clubId") == clubId } },
        ) { snapshot, targetHunt -> applyWorkspace(snapshot, targetHunt) }
    }
    // Gets the same club-checked workspace supplier. The hunt id is read each time it is needed
    // rather than captured once.
    private val voice by lazy {
        VoiceControls(
            this,
            worker,
            { workspace?.takeIf { it.optString("clubId") == clubId } },
        ) { huntId }
    }

    // Refreshes the sharing status text every 2 seconds. onResume starts it and onPause removes
    // it.
    private val tick = object : Runnable {
        override fun run() {
            refreshStatus()
            handler.postDelayed(this, 2000)
        }
    }
    // Posted by poll after each live reply and removed by poll itself and by onPause.
    private val liveTick = Runnable { poll() }

    // Each access builds new wrappers, so values are always read fresh from storage.
    private val account get() = PrivateSettings(this)
    private val prefs get() = SharingState.prefs(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The third argument tells Branding whether this is a first creation. The callback then
        // opens the workspace when a stored token exists and the login screen otherwise.
        Branding.launch(this, "metsästäjä.", savedInstanceState == null) {
            if (HunterApi.token(this).isEmpty()) showLogin() else showWorkspace()
        }
    }

    // Converts density-independent pixels to pixels and truncates. For example, 20 dp at density
    // 2.75 gives 55 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // Destroys any previous WebView and clears mapReady before the new root replaces the content,
    // so paintMap never calls JavaScript on a discarded map.
    private fun container(background: Int): LinearLayout {
        map?.destroy()
        map = null
        mapReady = false
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(background)
        }
        setContentView(root)
        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars. Android R and later read typed insets, and older versions use the
        // deprecated getters.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
            }
            insets
        }
        return root
    }

    // Adds the new label to parent and also returns it, so callers can keep it (loginError,
    // connection, status) or change its layout.
    private fun text(parent: LinearLayout, value: String, size: Int = 14, bold: Boolean = false, color: Int = green) =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, dp(5), 0, dp(5))
            parent.addView(this)
        }

    // Adds a full-width, 50 dp high button to parent with a 6 dp top gap, and returns it so
    // callers can set an id.
    private fun button(parent: LinearLayout, value: String, action: () -> Unit) =
        Button(this).apply {
            text = value
            isAllCaps = false
            setTextColor(green)
            backgroundTintList = ColorStateList.valueOf(orange)
            parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(6) })
            setOnClickListener { action() }
        }

    private fun message(value: String) {
        // Skips the toast after destruction, because worker replies may still arrive then.
        if (!isDestroyed) Toast.makeText(this, value, Toast.LENGTH_LONG).show()
    }

    // Runs the action on the main thread, and not at all once the activity is destroyed. Every
    // worker reply passes through this.
    private fun onUi(action: () -> Unit) = runOnUiThread { if (!isDestroyed) action() }

    private fun showLogin() {
        // Bumping the generation makes any pending login, workspace or live reply miss its stamp
        // check. Polling stops and the session state is cleared before the screen is rebuilt.
        generation += 1
        handler.removeCallbacks(liveTick)
        management.close()
        workspace = null
        snapshot = null
        clubId = ""
        huntId = ""
        val screen = container(green)
        val backdrop = Branding.backdrop(this, true)
        screen.addView(backdrop, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val scroll = ScrollView(this).apply {
            setPadding(dp(20), dp(30), dp(20), dp(30))
            clipToPadding = false
        }
        backdrop.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = GradientDrawable().apply {
                setColor(0xE61B342B.toInt())
                cornerRadius = dp(22).toFloat()
            }
        }
        scroll.addView(panel)
        Branding.heading(this, panel, "metsästäjä.")
        text(panel, "Kirjaudu samalle tilille kuin verkkopalvelussa.", 15, color = cream)
        text(panel, "Sähköposti", 13, color = cream)
        val email = EditText(this).apply {
            id = EMAIL
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setSingleLine()
            setTextColor(cream)
            setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        }
        panel.addView(email)
        text(panel, "Salasana", 13, color = cream)
        val password = EditText(this).apply {
            id = PASSWORD
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine()
            setTextColor(cream)
            setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        }
        panel.addView(password)
        loginError = text(panel, "", color = Color.rgb(255, 193, 156))
        // The LOGIN id lets authenticate find the button again to disable and re-enable it.
        button(panel, "Kirjaudu") { authenticate(email.text.toString(), password.text.toString()) }.id = LOGIN
        button(panel, "Luo tili verkkopalvelussa") { openWeb() }
        text(panel, "Example Works · 0.8.1", 12, color = cream)
    }

    private fun authenticate(emailValue: String, passwordValue: String) {
        // Disabled until the request ends, so repeated taps cannot send parallel logins.
        findViewById<Button>(LOGIN).isEnabled = false
        loginError.text = "Kirjaudutaan…"
        // Captured so that the reply is applied only if no screen change or logout happened while
        // the request was running.
        val stamp = generation
        worker.execute {
            try {
                // The email is trimmed and the password is sent unchanged.
                val body = JSONObject()
                    .put("email", emailValue.trim())
                    .put("password", passwordValue)
                val result = HunterApi.request("/api/mobile/login", body)
                onUi {
                    if (stamp != generation) return@onUi
                    // A reply missing token or user.id/name throws here on the main thread, after
                    // the earlier keys have already been stored.
                    account.set("token", result.getString("token"))
                    account.set("userId", result.getJSONObject("user").getString("id"))
                    account.set("name", result.getJSONObject("user").getString("name"))
                    // Hides the keyboard before the login view tree is replaced.
                    getSystemService(InputMethodManager::class.java)
                        .hideSoftInputFromWindow(root.windowToken, 0)
                    showWorkspace()
                }
            } catch (error: Exception) {
                onUi {
                    if (stamp != generation) return@onUi
                    // Shows the server's or the exception's message when there is one, and a
                    // generic text otherwise.
                    loginError.text = error.message ?: "Kirjautuminen epäonnistui."
                    findViewById<Button>(LOGIN).isEnabled = true
                }
            }
        }
    }

    private fun showWorkspace() {
        // Invalidates replies that were started for the earlier screen.
        generation += 1
        snapshot = null
        val screen = container(cream)
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(5), dp(10), dp(4))
        }.also { top ->
            screen.addView(top)
            top.addView(ImageView(this).apply {
                setImageResource(fi.zensavio.metsastaja.brand.R.drawable.ic_moose_brand)
                contentDescription = null
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(8) })
            text(top, "metsästäjä.", 25, bold = true).layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            Button(this).apply {
                text = "⋮"
                textSize = 24f
                contentDescription = "Valikko"
                setTextColor(green)
                backgroundTintList = ColorStateList.valueOf(cream)
                setOnClickListener { showMenu(this) }
            }.also { top.addView(it, LinearLayout.LayoutParams(dp(48), dp(48))) }
        }

        val selectors = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), 0, dp(10), 0)
        }
        screen.addView(selectors)
        clubSpinner = Spinner(this).apply { id = CLUB; contentDescription = "Seurue" }
        huntSpinner = Spinner(this).apply { id = HUNT; contentDescription = "Jahti" }
        val clubRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val huntRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        selectors.addView(clubRow)
        selectors.addView(huntRow)
        clubRow.addView(clubSpinner, LinearLayout.LayoutParams(0, dp(42), 1f))
        huntRow.addView(huntSpinner, LinearLayout.LayoutParams(0, dp(42), 1f))
        Button(this).apply {
            id = GROUP_ACTIONS
            text = "Porukka"
            isAllCaps = false
            setTextColor(green)
            setOnClickListener { management.groupMenu(this) }
        }.also { clubRow.addView(it, LinearLayout.LayoutParams(dp(92), dp(42))) }
        Button(this).apply {
            id = HUNT_ACTIONS
            text = "Jahdit"
            isAllCaps = false
            setTextColor(green)
            setOnClickListener { management.hunts() }
        }.also { huntRow.addView(it, LinearLayout.LayoutParams(dp(92), dp(42))) }
        connection = text(selectors, "Ladataan seurueita…", 11)
        LinearLayout(this).also { actions ->
            selectors.addView(actions)
            // Local helper that adds one of four equal-width tool buttons to the row.
            fun tool(value: String, action: () -> Unit) {
                Button(this).apply {
                    text = value
                    isAllCaps = false
                    textSize = 12f
                    setPadding(dp(4), 0, dp(4), 0)
                    setTextColor(green)
                    backgroundTintList = ColorStateList.valueOf(Color.rgb(229, 235, 216))
                    actions.addView(this, LinearLayout.LayoutParams(0, dp(40), 1f))
                    setOnClickListener { action() }
                }
            }
            // With fine location granted, this locates at once. Otherwise it runs the permission
            // flow, which locates after the grant.
            tool("Oma sijainti") { if (hasLocation()) locate() else permissions(false) }
            tool("Kartta") { showMapOptions() }
            tool("Osallistujat") { showPeople() }
            tool("Puhe") { voice.menu() }
        }

        // Serves files from the app's assets folder under the WebView asset loader's default host
        // at /assets/.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        map = WebView(this).apply {
            id = MAP
            contentDescription = "Koirien ja metsästäjien live-kartta"
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webViewClient = object : WebViewClient() {
                // HunterMapRequests gets the first chance at each request. Only when it returns
                // null does the asset loader try, and a null result from both lets the WebView
                // load the request normally.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? =
                    HunterMapRequests.intercept(this@MainActivity, request) ?: assets.shouldInterceptRequest(request.url)

                // Navigations to the asset host stay inside the WebView. Every other navigation is
                // cancelled by returning true. It opens in an external app only when it is a
                // main-frame, user-gesture, https request on the default port to one of the listed
                // hosts.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val remote = request.url
                    if (remote.host == "appassets.androidplatform.net") return false
                    val explicit = request.isForMainFrame && request.hasGesture() &&
                        remote.scheme == "https" && (remote.port in listOf(-1, 443)) &&
                        remote.host in setOf(
                            "www.retkikartta.fi",
                            "www.metsa.fi",
                            "www.eraluvat.fi",
                            "eraluvat.fi",
                            "www.finlex.fi",
                            "finlex.fi",
                            "tukes.fi",
                            "www.maanmittauslaitos.fi",
                        )
                    // runCatching keeps a missing browser from crashing the activity.
                    if (explicit) runCatching { startActivity(Intent(Intent.ACTION_VIEW, remote)) }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Only the map index page counts as ready. Other finished loads leave mapReady
                    // alone.
                    if (url == "https://appassets.androidplatform.net/assets/map/index.html") {
                        mapReady = true
                        // Pushes the current settings, workspace and live data, which may have
                        // arrived before the page finished loading.
                        paintMap()
                    }
                }
            }
            loadUrl("https://appassets.androidplatform.net/assets/map/index.html")
        }
        screen.addView(map, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // When the screen is rebuilt while the activity is already resumed, onResume will not run
        // again for the new WebView, so it is resumed here.
        if (resumed) {
            map?.onResume()
            map?.resumeTimers()
        }

        LinearLayout(this).also { bar ->
            screen.addView(bar)
            bar.orientation = LinearLayout.VERTICAL
            bar.setPadding(dp(12), dp(5), dp(12), dp(8))
            status = text(bar, "Oman sijainnin jako pois päältä", 12)
            status.id = STATUS
            shareButton = button(bar, "Jaa oma sijainti") {
                // A pending stop acknowledgement also makes the button act as stop, which retries
                // the acknowledgement instead of starting a new share.
                if (prefs.getBoolean("running", false) || prefs.getBoolean("stopPending", false)) {
                    SharingState.stop(this)
                    refreshStatus()
                } else {
                    requestShare()
                }
            }.also { it.id = SHARE }
        }

        clubSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Ignores programmatic selections during binding, positions outside the list, and
                // re-selection of the current club.
                if (binding || position !in clubItems.indices || clubItems[position].first == clubId) return
                clubId = clubItems[position].first
                // A new club clears the hunt and the live snapshot, and bumps the generation so
                // replies for the old club are dropped.
                huntId = ""
                generation += 1
                snapshot = null
                loadWorkspace()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        huntSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (binding || position !in huntItems.indices || huntItems[position].first == huntId) return
                huntId = huntItems[position].first
                generation += 1
                snapshot = null
                // Repaints right away without live data, because snapshot was cleared, then
                // fetches live data for the new hunt.
                paintMap()
                poll()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        loadWorkspace()
        // Shows the one-time background-location introduction on the first workspace screen only.
        // The flag is saved before the dialog shows.
        if (!prefs.getBoolean("introduced", false)) {
            prefs.edit().putBoolean("introduced", true).apply()
            AlertDialog.Builder(this)
                .setTitle("Valmistele taustapaikannus")
                .setMessage("Salli tarkka sijainti ja seurannasta kertova ilmoitus. Akun asetuksista voit sallia jatkuvan toiminnan. Aloitat sijaintijaon itse valitsemassasi jahdissa.")
                .setPositiveButton("Valmistele") { _, _ -> permissions(false) }
                .setNegativeButton("Myöhemmin", null)
                .show()
        }
    }

    // Fetches the workspace for the selected club, or the server's default club when none is
    // selected. GROUP_ACTIONS and HUNT_ACTIONS stay disabled until the reply is applied or release
    // runs.
    private fun loadWorkspace() {
        val token = HunterApi.token(this)
        // The stamp, token and club are captured on the main thread before the request is queued.
        // The reply is compared against them.
        val stamp = generation
        val requestedClub = clubId
        findViewById<Button>(GROUP_ACTIONS)?.isEnabled = false
        findViewById<Button>(HUNT_ACTIONS)?.isEnabled = false
        // A load that ends without applying its reply enables them again, unless the session or
        // the club changed meanwhile; the load for the new club then does it.
        val release = {
            if (requestedClub == clubId && token == HunterApi.token(this)) {
                findViewById<Button>(GROUP_ACTIONS)?.isEnabled = true
                findViewById<Button>(HUNT_ACTIONS)?.isEnabled = true
            }
        }
        worker.execute {
            try {
                // Example: clubId "a b" gives "/api/workspace?club=a+b", and an empty clubId gives
                // "/api/workspace".
                val path = "/api/workspace" + if (requestedClub.isEmpty()) "" else
                    "?club=" + URLEncoder.encode(requestedClub, "UTF-8")
                val snapshot = HunterApi.request(path, token = token)
                onUi {
                    // The reply counts only if no selection or screen change bumped the generation
                    // and the session token is unchanged.
                    if (stamp == generation && token == HunterApi.token(this)) {
                        applyWorkspace(snapshot, null)
                        // Updates the own-position marker without moving the map.
                        if (hasLocation()) locate(false)
                    } else release()
                }
            } catch (error: Exception) {
                // apiFailure drops the error if the stamp is stale and handles an expired session.
                // release then re-enables the buttons when they still belong to this club and
                // token.
                apiFailure(error, stamp)
                onUi(release)
            }
        }
    }

    private fun applyWorkspace(snapshot: JSONObject, targetHunt: String?) {
        // Invalidates any live request in flight for the previous selection, so its reply is not
        // painted over the new one.
        generation += 1
        this.snapshot = null
        val sameClub = clubId == snapshot.getString("clubId")
        // Switching clubs drops the hunt. targetHunt, when given, then wins over both the old hunt
        // and the reset.
        if (!sameClub) huntId = ""
        if (targetHunt != null) huntId = targetHunt
        workspace = snapshot
        // From here on, clubId follows the server's reply, even when a different club was
        // requested.
        clubId = snapshot.getString("clubId")
        binding = true
        clubItems = snapshot.getJSONArray("clubs").objects().map {
            it.getString("id") to it.getString("name")
        }
        clubSpinner.adapter = adapter(clubItems.map { it.second })
        // indexOfFirst returns -1 when the club is not listed, and coerceAtLeast turns that into
        // the first entry.
        clubSpinner.setSelection(clubItems.indexOfFirst { it.first == clubId }.coerceAtLeast(0))
        val myId = account.get("userId")
        // Keeps only the hunts where the signed-in user is a participant, the leader or the
        // deputy.
        val relevant = snapshot.getJSONArray("hunts").objects().filter { hunt ->
            hunt.getJSONArray("participants").strings().contains(myId) ||
                hunt.optString("leaderId") == myId || hunt.optString("deputyId") == myId
        }
        // Index 0 is always the own-dogs entry with an empty id. Hunt states other than active,
        // paused and ended are labelled as planned.
        huntItems = listOf("" to "Omat koirat · palautushaku") + relevant.map { hunt ->
            val state = when (hunt.getString("state")) {
                "active" -> "käynnissä"
                "paused" -> "tauko"
                "ended" -> "päättynyt"
                else -> "suunniteltu"
            }
            hunt.getString("id") to "${hunt.getString("name")} · $state"
        }
        // A hunt that is no longer listed falls back to empty. An empty hunt then defaults to the
        // first relevant active hunt. For example, with hunts h1 (planned) and h2 (active), an
        // empty huntId becomes "h2", and with no active hunt it stays empty.
        if (huntItems.none { it.first == huntId }) huntId = ""
        if (huntId.isEmpty()) {
            huntId = relevant.firstOrNull { it.optString("state") == "active" }?.getString("id") ?: ""
        }
        huntSpinner.adapter = adapter(huntItems.map { it.second })
        huntSpinner.setSelection(huntItems.indexOfFirst { it.first == huntId }.coerceAtLeast(0))
        // Binding ends before poll and refreshStatus run, so later user selections are handled
        // normally again.
        binding = false
        findViewById<Button>(GROUP_ACTIONS)?.isEnabled = true
        findViewById<Button>(HUNT_ACTIONS)?.isEnabled = true
        poll()
        refreshStatus()
    }

    // Standard spinner adapter with separate layouts for the closed spinner and the drop-down.
    private fun adapter(values: List<String>) = ArrayAdapter(this, android.R.layout.simple_spinner_item, values)
        .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    // Fetches live positions for the selected club and hunt, then schedules the next fetch. Any
    // scheduled tick is removed first so only one stays pending.
    private fun poll() {
        handler.removeCallbacks(liveTick)
        // There is no polling while paused, before a workspace is loaded, or without a club.
        // onResume and applyWorkspace start it again.
        if (!resumed || workspace == null || clubId.isEmpty()) return
        // Only one request at a time. The later poll is remembered and run right after the current
        // one finishes.
        if (fetchInFlight) {
            fetchQueued = true
            return
        }
        fetchInFlight = true
        val stamp = generation
        val token = HunterApi.token(this)
        val path = "/api/live?club=" + clubId + if (huntId.isEmpty()) "" else "&hunt=" + huntId
        // Used to count the request time toward the interval, so the fetch rate stays steady.
        val started = SystemClock.elapsedRealtime()
        worker.execute {
            val result = runCatching { HunterApi.request(path, token = token) }
            onUi {
                // Cleared on every completion, current or not, so polling cannot get stuck.
                fetchInFlight = false
                val queued = fetchQueued
                fetchQueued = false
                val current = stamp == generation && token == HunterApi.token(this)
                if (resumed && current) {
                    result.onSuccess { value ->
                        snapshot = value
                        // Any value other than 5, including a missing one, falls back to 60
                        // seconds.
                        refreshSeconds = if (value.optInt("refreshSeconds") == 5) 5 else 60
                        val cadence = if (refreshSeconds == 5) "5 s" else "1 min"
                        connection.text = "Kartta $cadence välein · ${value.getJSONArray("dogs").length()} koiraa · " +
                            "${value.getJSONArray("hunters").length()} metsästäjää"
                        paintMap()
                        val loaded = workspace
                        // A plan revision different from the loaded workspace's means plans
                        // changed on the server, so the workspace is fetched again. A missing
                        // field reads as 0 on either side.
                        if (loaded == null || value.optLong("planRevision") != loaded.optLong("planRevision")) {
                            loadWorkspace()
                        }
                    }
                    result.onFailure { apiFailure(it, stamp) }
                }
                // Reschedules even after a stale or failed reply, as long as the activity is
                // resumed and has a workspace.
                if (resumed && workspace != null) {
                    val elapsed = SystemClock.elapsedRealtime() - started
                    // Example: at 60 s, a fetch that took 1 200 ms schedules the next one in 58
                    // 800 ms. A fetch slower than the interval gives 0.
                    val delay = (refreshSeconds * 1000L - elapsed).coerceAtLeast(0)
                    handler.postDelayed(liveTick, if (queued) 0 else delay)
                }
            }
        }
    }

    // Handles failed calls on the main thread, and not at all if the stamp is stale.
    private fun apiFailure(error: Throwable, stamp: Int) {
        onUi {
            if (stamp != generation) return@onUi
            // HTTP 401 means the session ended. A running share is stopped, the token is cleared,
            // and the login screen is shown with an explanation.
            if (error is ApiError && error.status == 401) {
                if (prefs.getBoolean("running", false)) SharingState.stop(this)
                account.set("token", "")
                showLogin()
                loginError.text = "Kirjautuminen vanhentui. Kirjaudu uudelleen."
            } else if (::connection.isInitialized) {
                connection.text = "Yhteysvirhe · ${error.message ?: "yritetään uudelleen"}"
            }
        }
    }

    // Sends all map state to the page: relief, public areas, overlay toggles, then the workspace
    // with the selected hunt and base layer, and finally live positions with the user's id.
    private fun paintMap() {
        if (!mapReady) return
        applyRelief(animate = false)
        applyPublicAreas()
        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
        map?.evaluateJavascript(
            "window.setOverlays(${prefs.getBoolean("areas", true)}," +
                "${prefs.getBoolean("plans", true)},${prefs.getBoolean("fences", true)})",
            null,
        )
        // JSONObject.quote turns the ids and layer name into quoted JavaScript string literals.
        // The JSON objects are inserted as object literals.
        workspace?.let { map?.evaluateJavascript("window.updateWorkspace($it,${JSONObject.quote(huntId)},${JSONObject.quote(prefs.getString("base", "") ?: "")})", null) }
        snapshot?.let { map?.evaluateJavascript("window.updateLive($it,${JSONObject.quote(account.get("userId"))})", null) }
    }

    // Example: a time 42 000 ms in the past gives "42 s sitten". A time of 0 means no value yet,
    // and future times clamp to 0 s.
    private fun ago(time: Long): String =
        if (time == 0L) "ei vielä" else "${((System.currentTimeMillis() - time) / 1000).coerceAtLeast(0)} s sitten"

    // Runs every 2 seconds through tick, and also after share changes. It does nothing until the
    // workspace screen exists and a workspace has loaded.
    private fun refreshStatus() {
        if (!::status.isInitialized || workspace == null) return
        val lease = SharingState.lease(this)
        val running = prefs.getBoolean("running", false)
        val stopping = prefs.getBoolean("stopPending", false)
        var queued = 0L
        // The local queue is read only when the stored lease belongs to the signed-in user.
        if (lease != null && lease.optString("userId") == account.get("userId")) {
            runCatching {
                val queue = LocationQueue(this, lease.getString("id"))
                // Counts queued points for the status line. The newest point moves the own marker
                // only if it was measured less than 60 s ago and the map is ready.
                queued = queue.count(true)
                val latest = queue.latest()
                queue.close()
                if (latest != null && System.currentTimeMillis() - latest.getLong("measured") < 60000 && mapReady) {
                    map?.evaluateJavascript("window.setOwn($latest)", null)
                }
            }
        }
        // Three states: sharing shows the hunt, interval, last GPS and upload times and the queue
        // size. A pending stop shows a waiting message. Otherwise sharing is off.
        status.text = if (running) {
            "Jaat: ${lease?.optString("huntName")} · ${lease?.optInt("interval", 5)} s\n" +
                "GPS ${ago(prefs.getLong("gps", 0))} · ±${prefs.getFloat("accuracy", 0f).toInt()} m · " +
                "yhteys ${ago(prefs.getLong("uploaded", 0))}\nJonossa $queued pistettä"
        } else if (stopping) {
            "Paikannus lopetettu. Palvelimen pysäytyskuittaus odottaa yhteyttä."
        } else "Oman sijainnin jako pois päältä"
        // Appends the last error saved by the sharing side, if there is one.
        prefs.getString("error", "").orEmpty().takeIf { it.isNotEmpty() }?.let {
            status.append("\n$it")
        }
        shareButton.text = if (running) "Lopeta sijainnin jako"
            else if (stopping) "Yritä pysäytyskuittausta uudelleen"
            else "Jaa oma sijainti"
    }

    // Kept so onDestroy can dismiss a consent dialog that is still showing.
    internal var consentDialog: AlertDialog? = null
    internal fun requestShare() {
        // Sharing is offered only for the selected hunt while the workspace lists it as active.
        // The own-dogs entry never matches.
        val hunt = workspace?.optJSONArray("hunts")?.objects()?.firstOrNull { it.optString("id") == huntId }
        if (hunt == null || hunt.optString("state") != "active") {
            message("Valitse käynnissä oleva jahti, johon kuulut osallistujana.")
            return
        }
        val interval = prefs.getInt("interval", 5)
        // Shows the time eight hours from now. For example, at 09:15 the dialog says sharing ends
        // by 17:15.
        val autoEnds = SimpleDateFormat("HH:mm", Locale("fi"))
            .format(Date(System.currentTimeMillis() + 8 * 3_600_000))
        val consentMessage = buildString {
            append(hunt.getString("name"))
            append("\n\nSijaintisi ja uusi kulkujälkesi näkyvät tämän jahdin osallistujille. Paikannus jatkuu näyttö sammutettuna. Tallennusväli on ")
            append(interval)
            append(" s. Jako päättyy viimeistään klo ")
            append(autoEnds)
            append(" tai kun lopetat jaon tai jahti päättyy.")
        }
        // Accepting starts the permission flow with start = true, which leads to beginSharing once
        // permissions are in place.
        consentDialog = AlertDialog.Builder(this)
            .setTitle("Jaa sijaintisi jahdissa")
            .setMessage(consentMessage)
            .setPositiveButton("Hyväksyn ja aloitan") { _, _ -> permissions(true) }
            .setNegativeButton("Peruuta", null)
            .create()
        consentDialog?.show()
    }

    // Tells onRequestPermissionsResult whether the grant should start sharing or only locate.
    private var continueShare = false
    private fun hasLocation() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun permissions(start: Boolean) {
        // Fine and coarse location are requested together. Notification permission is added on
        // Android 13 and later.
        continueShare = start
        val missing = mutableListOf<String>()
        if (!hasLocation()) {
            missing += Manifest.permission.ACCESS_FINE_LOCATION
            missing += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
        // Request code 20 is matched in onRequestPermissionsResult. With nothing missing, the flow
        // continues at once.
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 20)
        } else if (start) {
            beginSharing()
        } else {
            locate()
            battery()
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grants)
        // Only fine location is checked. A denied notification permission does not stop sharing or
        // locating.
        if (code != 20) return
        if (!hasLocation()) {
            message("Hyväksy tarkka sijainti puhelimen sovellusasetuksissa.")
            return
        }
        if (continueShare) beginSharing() else {
            locate()
            battery()
        }
    }

    // Asks the server for a sharing lease for the selected hunt, stores it, and starts
    // SharingService. The hunt, token and stamp are captured first so a late reply can be
    // recognised.
    private fun beginSharing() {
        val hunt = huntId
        val token = HunterApi.token(this)
        val stamp = generation
        shareButton.isEnabled = false
        connection.text = "Aloitetaan sijaintijakoa…"
        worker.execute {
            try {
                val lease = HunterApi.request(
                    "/api/mobile/hunts/$hunt/share",
                    JSONObject().put("consent", true).put("interval", prefs.getInt("interval", 5)),
                    token = token,
                )
                onUi {
                    // If the user left, switched selection or changed account while waiting, the
                    // new lease is stopped on the server right away instead of being started.
                    if (!resumed || stamp != generation || token != HunterApi.token(this)) {
                        worker.execute {
                            runCatching {
                                HunterApi.request("/api/mobile/shares/${lease.getString("id")}/stop", JSONObject(), token)
                            }
                        }
                        shareButton.isEnabled = true
                        message("Pidä sovellus näkyvissä seurannan käynnistämisen ajan.")
                        return@onUi
                    }
                    account.set("lease", lease.toString())
                    // commit writes synchronously, so the reset sharing flags are on disk before
                    // the service is started.
                    prefs.edit()
                        .putBoolean("stopPending", false)
                        .putBoolean("running", false)
                        .putLong("gps", 0)
                        .putLong("uploaded", 0)
                        .putString("error", "")
                        .commit()
                    try {
                        // If the foreground service cannot start, the share is marked as pending
                        // stop and cancelled on the server. onResume and the share button retry
                        // that cancellation later.
                        startForegroundService(Intent(this, SharingService::class.java))
                    } catch (error: Exception) {
                        prefs.edit().putBoolean("stopPending", true).apply()
                        worker.execute {
                            runCatching { SharingState.cancelRemote(this, lease, token) }
                        }
                        message("Seuranta ei käynnistynyt. Avaa sovellus ja yritä uudelleen.")
                    }
                    shareButton.isEnabled = true
                    // Updates the status shortly after starting the service.
                    handler.postDelayed({ refreshStatus() }, 600)
                }
            } catch (error: Exception) {
                onUi {
                    shareButton.isEnabled = true
                    message(error.message ?: "Sijaintijako ei käynnistynyt.")
                    connection.text = "Sijaintijaon aloitus epäonnistui"
                }
            }
        }
    }

    // Requests a GPS reading and a fused-provider reading at the same time. With follow set, the
    // map recentres on the result.
    private fun locate(follow: Boolean = true) {
        if (!hasLocation() || !resumed) return
        val manager = getSystemService(LocationManager::class.java)
        // Only one GPS listener is active. A newer request replaces the previous one.
        locateListener?.let { manager.removeUpdates(it) }
        val listener = LocateListener(manager, this, follow).also { locateListener = it }
        runCatching { manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, mainLooper) }
        // Ask the fused provider for a fix as well; whichever answers first updates the map.
        runCatching {
            LocationServices.getFusedLocationProviderClient(this)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { fix ->
                    locateReceived(follow, fix)
                }
        }
        // Stops listening after 15 seconds even if GPS never answered.
        handler.postDelayed({ runCatching { manager.removeUpdates(listener) } }, 15_000)
    }

    internal fun locateReceived(follow: Boolean, fix: Location?) {
        // Ignores null readings, readings that arrive while paused, and readings without accuracy
        // or with accuracy worse than 100 m.
        if (fix == null || !resumed || !fix.hasAccuracy() || fix.accuracy > 100) return
        val ageNanos = (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos)
        // Accepts readings from 0 to 30 seconds old by elapsed-realtime clock. For example, a
        // reading 12 s old with 25 m accuracy is shown, and one 45 s old is dropped.
        if (ageNanos !in 0..30_000_000_000L) return
        val detail = JSONObject()
            .put("lat", fix.latitude)
            .put("lon", fix.longitude)
            .put("accuracy", fix.accuracy)
            .put("measured", fix.time)
        // followMe is appended only when follow is true, after the marker has been set.
        map?.evaluateJavascript(
            "window.setOwn($detail);${if (follow) "window.followMe()" else ""}",
            null,
        )
    }

    // Asks for an exemption from battery optimisation unless the app already has one.
    private fun battery() {
        val power = getSystemService(PowerManager::class.java)
        if (power.isIgnoringBatteryOptimizations(packageName)) {
            message("Akun optimointi on jo poistettu tältä sovellukselta.")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Salli jatkuva paikannus")
            .setMessage("Avaa Androidin akun asetus ja salli Metsästäjän toimia taustalla. Samsungissa tarkista myös, ettei Metsästäjä ole nukkuvien tai syvässä lepotilassa olevien sovellusten listassa.")
            .setPositiveButton("Avaa asetus") { _, _ ->
                runCatching {
                    // Opens the per-app request screen. If that fails, it falls back to the
                    // general battery optimisation list.
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                }.onFailure { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            }
            .setNegativeButton("Myöhemmin", null)
            .show()
    }

    private fun showPeople() {
        // Needs live data. Without a snapshot the button does nothing.
        val shown = snapshot ?: return
        val animals = shown.getJSONArray("dogs").objects().map { it to "Koira" }
        val hunters = shown.getJSONArray("hunters").objects().map { it to "Metsästäjä" }
        // Lists dogs first, then hunters, each with the age and accuracy of its last point.
        // Battery is shown only when telemetry holds a number.
        val text = (animals + hunters).joinToString("\n\n") { (person, kind) ->
            val point = person.getJSONArray("points").objects().lastOrNull()
            val battery = person.optJSONObject("telemetry")?.opt("battery")
            "$kind · ${person.getString("name")}\nGPS: ${
                if (point == null) "ei mittauksia" else "${ago(point.getLong("measured"))} · ±${point.getDouble("accuracy").toInt()} m"
            }${if (battery is Number) " · akku $battery %" else ""}"
        }
        AlertDialog.Builder(this)
            .setTitle("Koirat ja metsästäjät")
            .setMessage(text.ifEmpty { "Ei jaettuja sijainteja tässä näkymässä." })
            .setPositiveButton("Sulje", null)
            .show()
    }

    private fun showMapOptions() {
        val options = arrayOf(
            "Kohdista kaikki", "Yleiskartta", "MML · maastovektori",
            "MML · ilmakuva", "Metsästyskartta", "Karttatasot", "Aluehälytykset",
            "Suunnittele verkkopalvelussa", "3D-maasto ja rinnevarjostus", "Aluerajat ja rajoitukset",
        )
        AlertDialog.Builder(this)
            .setTitle("Karttapohja ja alueet")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> map?.evaluateJavascript("window.fitAll()", null)
                    in 1..4 -> {
                        // Maps positions 1 to 4 to the style names. For example, which = 3 gives
                        // "orthophoto".
                        val style = arrayOf("outdoor", "vector", "orthophoto", "hunting")[which - 1]
                        // The vector and orthophoto styles need a loaded workspace whose maps.mml
                        // flag is true. Otherwise the base map stays unchanged.
                        if (style in listOf("vector", "orthophoto")) {
                            if (workspace == null) {
                                message("Palvelun ylläpitäjä voi lisätä MML-avaimen verkkopalvelun Kartta-aineistot-asetukseen.")
                                return@setItems
                            }
                            if (workspace?.optJSONObject("maps")?.optBoolean("mml") != true) {
                                message("Palvelun ylläpitäjä voi lisätä MML-avaimen verkkopalvelun Kartta-aineistot-asetukseen.")
                                return@setItems
                            }
                        }
                        // The choice is saved so paintMap can send it with the next workspace
                        // update.
                        getSharedPreferences("map-ui", MODE_PRIVATE).edit().putString("base", style).apply()
                        map?.evaluateJavascript("window.setBaseLayer(${JSONObject.quote(style)})", null)
                    }
                    5 -> {
                        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
                        val keys = arrayOf("areas", "plans", "fences")
                        // The array is changed in place by each toggle and sent whole, so the page
                        // always gets all three overlay states.
                        val values = BooleanArray(3) { prefs.getBoolean(keys[it], true) }
                        AlertDialog.Builder(this)
                            .setTitle("Karttatasot")
                            .setMultiChoiceItems(arrayOf("Alueet", "Suunnitelmat ja kohteet", "Geofencing-rajat"), values) { _, index, checked ->
                                values[index] = checked
                                prefs.edit().putBoolean(keys[index], checked).apply()
                                map?.evaluateJavascript("window.setOverlays(${values[0]},${values[1]},${values[2]})", null)
                            }
                            .setPositiveButton("Valmis", null)
                            .show()
                    }
                    6 -> showGeofencing()
                    7 -> openWeb()
                    8 -> showReliefOptions()
                    9 -> showPublicAreas()
                }
            }
            .setNegativeButton("Sulje", null)
            .show()
    }

    // Builds one of the two public-area settings sets from the "map-ui" preferences. In both sets
    // the lead-shot layer defaults to on, while the other four layers default to on only in the
    // hunting set.
    private fun publicAreaChoices(hunting: Boolean): JSONObject {
        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
        val prefix = if (hunting) "hunting" else "public"
        return JSONObject()
            .put("lead", prefs.getBoolean("${prefix}Lead", true))
            .put("protected", prefs.getBoolean("${prefix}Protected", hunting))
            .put("permits", prefs.getBoolean("${prefix}Permits", hunting))
            .put("restrictions", prefs.getBoolean("${prefix}Restrictions", hunting))
            .put("properties", prefs.getBoolean("${prefix}Properties", hunting))
    }

    // Sends both sets every time, so the page can choose one by the active base map.
    private fun applyPublicAreas() {
        if (mapReady) {
            map?.evaluateJavascript(
                "window.setPublicAreas(${publicAreaChoices(false)},${publicAreaChoices(true)})",
                null,
            )
        }
    }

    private fun showPublicAreas() {
        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
        // The dialog edits the hunting set only while the hunting base map is selected, and the
        // public set otherwise.
        val base = prefs.getString("base", "")
        val hunting = base == "hunting"
        val prefix = if (hunting) "hunting" else "public"
        val keys = arrayOf("Lead", "Protected", "Permits", "Restrictions", "Properties")
        // The defaults match publicAreaChoices: the first layer is on, and the rest are on only
        // for the hunting set.
        val values = BooleanArray(5) { index ->
            prefs.getBoolean(prefix + keys[index], index == 0 || hunting)
        }
        AlertDialog.Builder(this)
            .setTitle("Aluerajat ja rajoitukset")
            .setMultiChoiceItems(
                arrayOf(
                    "Lyijyhaulikieltoalueet",
                    "Suojelualueet",
                    "Metsähallituksen lupa-alueet",
                    "Metsähallituksen metsästysrajoitukset",
                    "MML · Kiinteistörajat ja -tunnukset",
                ),
                values,
            ) { _, index, checked ->
                prefs.edit().putBoolean(prefix + keys[index], checked).apply()
                applyPublicAreas()
            }
            .setNeutralButton("Lähteet ja ajantasaisuus") { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle("Aluetasojen lähteet")
                    .setMessage(
                        "Napauta kartan aluetta nähdäksesi sen tiedot. Aluetasot tarkistetaan kerran vuorokaudessa kartan ollessa auki.\n\n" +
                            "Maanmittauslaitoksen kiinteistörajat ja -tunnukset näkyvät lähennettäessä. Rajat ovat suuntaa-antavia. Metsästysoikeus tarkistetaan erikseen.\n\n" +
                            "Lyijyhaulikieltokartta ei kata kaikkia kosteikkoja. Suojelualueen metsästys- ja liikkumisrajoitukset tarkistetaan alueen määräyksistä.\n\n" +
                            "Metsähallituksen lupa- ja rajoitusalueet tulevat Retkikartasta. Tarkista lupa, laji ja voimassaolo omasta luvasta ja alueen määräyksistä."
                    )
                    .setPositiveButton("Retkikartta") { _, _ ->
                        runCatching {
                            // Opened only on request, and a missing browser shows a toast instead.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.retkikartta.fi/")))
                        }.onFailure { message("Linkin avaamiseen tarvitaan selain.") }
                    }
                    .setNegativeButton("Sulje", null)
                    .show()
            }
            .setPositiveButton("Valmis", null)
            .show()
    }

    // Sends the 3D terrain, hillshade and height-gain settings. paintMap passes animate = false so
    // a full repaint does not animate.
    private fun applyRelief(animate: Boolean = true) {
        if (!mapReady) return
        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
        map?.evaluateJavascript(
            "window.setRelief(${prefs.getBoolean("terrain3d", false)}," +
                "${prefs.getBoolean("hillshade", true)},${prefs.getFloat("heightGain", 1f)},$animate)",
            null,
        )
    }

    private fun showReliefOptions() {
        val prefs = getSharedPreferences("map-ui", MODE_PRIVATE)
        AlertDialog.Builder(this)
            .setTitle("Maaston muodot")
            .setMultiChoiceItems(
                arrayOf("3D-maasto", "Rinnevarjostus"),
                booleanArrayOf(prefs.getBoolean("terrain3d", false), prefs.getBoolean("hillshade", true)),
            ) { _, which, checked ->
                prefs.edit().putBoolean(if (which == 0) "terrain3d" else "hillshade", checked).apply()
                applyRelief()
            }
            .setNeutralButton("Korkeuserot") { _, _ ->
                val values = floatArrayOf(1f, 1.5f, 2f)
                AlertDialog.Builder(this)
                    .setTitle("Korkeuserojen korostus")
                    .setSingleChoiceItems(
                        arrayOf("1× · luonnollinen", "1,5×", "2×"),
                        values.indexOfFirst { it == prefs.getFloat("heightGain", 1f) },
                    ) { dialog, which ->
                        prefs.edit().putFloat("heightGain", values[which]).apply()
                        applyRelief()
                        dialog.dismiss()
                    }
                    .setNegativeButton("Sulje", null)
                    .show()
            }
            .setPositiveButton("Valmis", null)
            .show()
    }

    private fun showGeofencing() {
        // Needs the selected hunt to be in the workspace. The own-dogs entry and an unloaded
        // workspace both show a toast instead.
        val hunt = workspace?.optJSONArray("hunts")?.objects()?.firstOrNull { it.optString("id") == huntId }
        if (hunt == null) {
            message("Valitse ensin jahti, johon kuulut.")
            return
        }
        startActivity(
            Intent(this, GeofenceActivity::class.java)
                .putExtra("hunt", huntId)
                .putExtra("name", hunt.getString("name")),
        )
    }

    private fun showMenu(anchor: View) {
        // Each item's id and order equal its list index, so the menu keeps the order written here.
        val menu = PopupMenu(this, anchor)
        listOf(
            "Päivitä seurueet" to { loadWorkspace() },
            "Tallennusväli" to { showRecordingInterval() },
            "Valmistele taustapaikannus" to { permissions(false) },
            "Liity porukkaan" to { management.joinClub() },
            "Verkkopalvelu" to { openWeb() },
            "Kirjaudu ulos" to { logout() },
            "Perusta porukka" to { management.createClub() },
            "Perusta jahti" to { management.newHunt() },
            "Aluehälytykset" to { showGeofencing() },
            "Metsästäjäliiton oppaat" to { showHuntingGuides() },
        ).forEachIndexed { index, (value, action) ->
            menu.menu.add(0, index, index, value).setOnMenuItemClickListener {
                action()
                true
            }
        }
        menu.show()
    }

    private fun showRecordingInterval() {
        // The interval cannot change while sharing, because the running share was started with the
        // old value.
        if (prefs.getBoolean("running", false)) {
            message("Lopeta jako ennen tallennusvälin vaihtamista.")
            return
        }
        val values = intArrayOf(1, 5, 15, 30, 60)
        AlertDialog.Builder(this)
            .setTitle("Tallennusväli")
            .setSingleChoiceItems(values.map { "$it sekuntia" }.toTypedArray(), values.indexOf(prefs.getInt("interval", 5))) { dialog, which ->
                prefs.edit().putInt("interval", values[which]).apply()
                dialog.dismiss()
            }
            .setNegativeButton("Sulje", null)
            .show()
    }

    private fun showHuntingGuides() {
        val guides = listOf(
            "Hyvät metsästystavat (PDF)" to "https://metsastajaliitto.fi/system/files/inline-files/hyv%C3%A4tmets%C3%A4stystavat.pdf",
            "Metsästysohjeet – hirvi, karhu ja valkohäntäpeura" to "https://metsastajaliitto.fi/metsastajalle/hanki-tietoa/oppaat/metsastysohjeet",
        )
        AlertDialog.Builder(this)
            .setTitle("Metsästäjäliiton oppaat")
            .setItems(guides.map { it.first }.toTypedArray()) { _, which ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(guides[which].second)))
                } catch (error: ActivityNotFoundException) {
                    message("Linkin avaamiseen tarvitaan selain.")
                }
            }
            .setNegativeButton("Sulje", null)
            .show()
    }

    // Stops geofencing, voice and location sharing on the device before asking the server to log
    // out.
    private fun logout() {
        GeofenceService.stop(this)
        VoiceService.leave(this)
        if (prefs.getBoolean("running", false) || prefs.getBoolean("stopPending", false)) {
            SharingState.stop(this)
        }
        val token = HunterApi.token(this)
        worker.execute {
            try {
                HunterApi.request("/api/mobile/logout", JSONObject(), token)
            } catch (error: ApiError) {
                // A 401 means the server has already ended the session, so it is treated as
                // success. Any other failure keeps the token and leaves the user signed in.
                if (error.status != 401) {
                    onUi { message("Paikannus on lopetettu. Uloskirjautuminen odottaa palvelinyhteyttä.") }
                    return@execute
                }
            } catch (error: Exception) {
                onUi { message("Paikannus on lopetettu. Uloskirjautuminen odottaa palvelinyhteyttä.") }
                return@execute
            }
            onUi {
                // Invalidates pending replies, clears the stored session and lease, and resets the
                // sharing flags before showing the login screen.
                generation += 1
                account.set("token", "")
                account.set("userId", "")
                account.set("lease", "")
                prefs.edit().putBoolean("running", false).putBoolean("stopPending", false).apply()
                showLogin()
            }
        }
    }

    private fun openWeb() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://hunter-portal.example")))
    }

    override fun onResume() {
        super.onResume()
        // resumed must be set before poll and locate, since both return early while it is false.
        resumed = true
        map?.onResume()
        map?.resumeTimers()
        handler.post(tick)
        // Restarts live polling and refreshes the own marker only when a workspace is already
        // loaded.
        if (workspace != null) {
            poll()
            if (hasLocation()) locate(false)
        }
        val lease = SharingState.lease(this)
        val token = HunterApi.token(this)
        // Retries the server stop for a share that could not be acknowledged earlier.
        if (lease != null && token.isNotEmpty() && prefs.getBoolean("stopPending", false)) {
            worker.execute {
                runCatching { SharingState.cancelRemote(this, lease, token) }
            }
        }
    }

    override fun onPause() {
        // Once resumed is false, live replies that arrive later are neither painted nor
        // rescheduled.
        resumed = false
        handler.removeCallbacks(liveTick)
        handler.removeCallbacks(tick)
        map?.onPause()
        map?.pauseTimers()
        // Unregisters the GPS listener. Its 15-second cleanup may still run later and does nothing
        // harmful.
        locateListener?.let { runCatching { getSystemService(LocationManager::class.java).removeUpdates(it) } }
        super.onPause()
    }

    override fun onDestroy() {
        // Bumping the generation makes replies still queued on the worker fail their stamp checks.
        // onUi also skips them after destruction.
        generation += 1
        handler.removeCallbacks(liveTick)
        handler.removeCallbacksAndMessages(null)
        consentDialog?.dismiss()
        management.close()
        map?.destroy()
        // shutdown takes no new tasks but lets already queued requests finish. Their replies are
        // then dropped by onUi.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * The view ids of the login and workspace screens.
         */
        const val EMAIL = 101
        const val PASSWORD = 102
        const val LOGIN = 103
        const val SHARE = 104
        const val MAP = 105
        const val CLUB = 106
        const val HUNT = 107
        const val STATUS = 108
        const val GROUP_ACTIONS = 109
        const val HUNT_ACTIONS = 110
    }
}
