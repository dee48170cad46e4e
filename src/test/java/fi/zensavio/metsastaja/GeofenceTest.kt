package fi.zensavio.metsastaja

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun server() {
        freshServer()
        signIn("aino@example.fi", "hirvi2026")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun screen(extras: Intent.() -> Unit) =
        Robolectric.buildActivity(GeofenceActivity::class.java, Intent(app, GeofenceActivity::class.java).apply(extras)).setup().get()

    /** The status line under the title and the hunt's name, after the screen's once-a-second refresh. */
    private fun shown(activity: GeofenceActivity): String {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return texts(activity.window.decorView)[2]
    }

    private fun fix(lat: Double, secondsAgo: Int) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 25.73; accuracy = 5f
            time = System.currentTimeMillis() - secondsAgo * 1000L
            // The location manager passes on fixes at most once per requested 5 s, by this clock.
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() + (30 - secondsAgo) * 1_000_000_000L
        })
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun areaAlertsFromServerAndOwnFixesThenStop() {
        val activity = screen { putExtra("hunt", "h1"); putExtra("name", "Hirvijahti Korpijärvi") }
        waitUntil("rules") { texts(activity.window.decorView).contains("Korpijärven raja · poistuminen · 25 m · 10 s") }
        button(activity.window.decorView, "Ota aluehälytykset käyttöön").performClick()
        assertTrue(GeofenceService.prefs(app).getBoolean("enabled", false))
        val service = Robolectric.buildService(GeofenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil("server alert") { shown(activity).endsWith("Viimeisin hälytys: Koira Musti poistui alueelta Korpijärven raja") }
        assertTrue(shown(activity).contains("PÄÄLLÄ · Hirvijahti Korpijärvi\n1 aluerajaa · tarkistettu klo "))
        // Inside, then outside for longer than the rule's 10 s dwell.
        fix(62.615, 29)
        fix(62.616, 18)
        fix(62.640, 13)
        fix(62.641, 1)
        assertTrue(shown(activity).endsWith("Viimeisin hälytys: Poistuit alueelta Korpijärven raja"))
        button(activity.window.decorView, "Lopeta aluehälytykset").performClick()
        assertFalse(GeofenceService.prefs(app).getBoolean("enabled", true))
        assertTrue(shown(activity).startsWith("Geofencing pois päältä"))
        service.destroy()
    }

    @Test
    fun withoutHuntNothingToEnable() {
        val activity = screen { }
        button(activity.window.decorView, "Ota aluehälytykset käyttöön").performClick()
        assertFalse(GeofenceService.prefs(app).getBoolean("enabled", false))
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }
}
