/*
 * Shared helpers for the Robolectric tests. They cover server reset and sign-in, a polling wait
 * that keeps the main looper running, launching MainActivity past its first screen, and searches
 * of view trees for texts, buttons and dialogs. Tests call freshServer and signIn before launch.
 * launch waits for the workspace only when a token is stored.
 */
package fi.zensavio.metsastaja

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import fi.zensavio.stubserver.StubServer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Starts the stub server once and gives each test its seed state. */
fun freshServer() {
    StubServer.start()
    // start comes first, so reset always acts on a running server and restores the seed state for
    // each test.
    StubServer.reset()
}

/** Runs the main looper until the condition holds; worker threads finish in real time meanwhile. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        // An exception thrown by the condition counts as false. A check may therefore touch views
        // or rows that are not ready yet.
        if (runCatching(condition).getOrDefault(false)) return
        // The timeout is checked only after the condition, so a condition that already holds
        // passes at once.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Signs in through HunterApi as MainActivity does and stores the account. */
fun signIn(email: String, password: String): String {
    val context = RuntimeEnvironment.getApplication()
    val result = HunterApi.request("/api/mobile/login", JSONObject().put("email", email).put("password", password))
    val account = PrivateSettings(context)
    account.set("token", result.getString("token"))
    account.set("userId", result.getJSONObject("user").getString("id"))
    // commit writes the flag synchronously, so it is stored before any activity reads the prefs.
    SharingState.prefs(context).edit().putBoolean("introduced", true).commit()
    return result.getString("token")
}

/** Starts MainActivity past the launch screen and, when signed in, waits for the workspace and its first live poll. */
fun launch(): MainActivity = launchController().get()

fun launchController(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // Runs 1.1 s of main-looper time, so delayed work on the first screen has run before the
    // checks.
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
    if (HunterApi.token(activity).isNotEmpty()) waitUntil("workspace") {
        val clubs = activity.findViewById<android.widget.Spinner>(MainActivity.CLUB).adapter
        // Done when the user has no clubs, or when the map status text starting with Kartta
        // appears.
        clubs.count == 0 || texts(activity.window.decorView).any { it.startsWith("Kartta ") }
    }
    return controller
}

/**
 * Depth-first: the root comes first, and each parent comes before its children.
 */
fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }
fun button(root: View, label: String) = views(root).filterIsInstance<Button>().first { it.text.toString() == label }

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
fun dialogTexts(dialog: AlertDialog = latestDialog()) = texts(dialog.window!!.decorView)
fun clickInDialog(label: String, dialog: AlertDialog = latestDialog()) { button(dialog.window!!.decorView, label).performClick() }
fun positive(dialog: AlertDialog = latestDialog()) = dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
