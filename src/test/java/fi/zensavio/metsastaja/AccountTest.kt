package fi.zensavio.metsastaja

import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun server() = freshServer()

    private fun typeLogin(activity: MainActivity, email: String, password: String) {
        activity.findViewById<EditText>(MainActivity.EMAIL).setText(email)
        activity.findViewById<EditText>(MainActivity.PASSWORD).setText(password)
        activity.findViewById<android.view.View>(MainActivity.LOGIN).performClick()
    }

    @Test
    fun signInOpensWorkspaceAndWrongPasswordShowsServerMessage() {
        val activity = launch()
        typeLogin(activity, "aino@example.fi", "väärä")
        waitUntil("login error") { texts(activity.window.decorView).contains("Sähköposti tai salasana on väärin.") }
        typeLogin(activity, " aino@example.fi ", "hirvi2026")
        waitUntil("workspace") { activity.findViewById<Spinner>(MainActivity.CLUB)?.adapter?.count == 2 }
        assertEquals("u1", PrivateSettings(activity).get("userId"))
        assertTrue(HunterApi.token(activity).isNotEmpty())
    }

    @Test
    fun logOutClearsTokenAndShowsLoginForm() {
        val token = signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        val menu = views(activity.window.decorView).first { it.contentDescription == "Valikko" }
        menu.performClick()
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        popup.menu.performIdentifierAction(5, 0)
        waitUntil("login form") { activity.findViewById<EditText>(MainActivity.EMAIL) != null }
        assertEquals("", HunterApi.token(activity))
        val refused = runCatching { HunterApi.request("/api/workspace", token = token) }.exceptionOrNull() as ApiError
        assertEquals(401, refused.status)
    }

    @Test
    fun expiredTokenOnPollReturnsToLoginForm() {
        val token = signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        HunterApi.request("/api/mobile/logout", JSONObject(), token)
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        waitUntil("login form") { texts(activity.window.decorView).contains("Kirjautuminen vanhentui. Kirjaudu uudelleen.") }
        assertEquals("", HunterApi.token(activity))
    }
}
