/*
 * Runs location sharing end to end through MainActivity, SharingService and the in-process
 * StubServer. Robolectric shadows stand in for permissions, started services, location updates and
 * toasts. Before each test the server is reset, the user signs in, and location and notification
 * permissions are granted. Each test starts sharing through the consent dialog and feeds simulated
 * GPS fixes. It then checks the SharingState prefs, the lease's LocationQueue and the server's
 * answers. Uploads run on worker threads in real time, so checks poll with waitUntil while the
 * main looper is idled.
 */
package fi.zensavio.metsastaja

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.Spinner
import android.widget.TextView
import fi.zensavio.stubserver.StubServer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    /**
     * Kept so tests can call HunterApi directly with the same session the app uses.
     */
    private lateinit var token: String
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharingState.prefs(app)
    /**
     * Each simulated fix is 5 s later than the previous one on both clocks, so fixes always arrive
     * in increasing time.
     */
    private var fixes = 0

    @Before fun server() {
        freshServer()
        token = signIn("aino@example.fi", "hirvi2026")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Accepts the consent dialog and starts the service the activity asked for, as Android would. */
    private fun share(activity: MainActivity): ServiceController<SharingService> {
        activity.findViewById<android.view.View>(MainActivity.SHARE).performClick()
        // consentDialog exists only after SHARE is clicked. Accepting it makes the activity
        // request the service start.
        activity.consentDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("service start") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records a started service, so the recorded intent is replayed into a
        // service controller as startId 1.
        return Robolectric.buildService(SharingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun fix(lat: Double, lon: Double) {
        fixes += 1
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            // time is in milliseconds and elapsedRealtimeNanos in nanoseconds, hence 5000 and 5
            // 000 000 000 for the same 5 s step.
            time = System.currentTimeMillis() + fixes * 5000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixes * 5_000_000_000L
        })
        // Delivers the location callback that the shadow queued on the main looper.
        ShadowLooper.idleMainLooper()
    }

    private fun status(activity: MainActivity): String {
        // Advances 2 s of looper time, so that delayed status updates run before the text is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return activity.findViewById<TextView>(MainActivity.STATUS).text.toString()
    }

    private fun stopAndDeliver(activity: MainActivity, service: ServiceController<SharingService>) {
        activity.findViewById<android.view.View>(MainActivity.SHARE).performClick()
        // A second SHARE click requests a stop intent, which is delivered to the same service as
        // startId 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test
    fun shareRecordsUploadsShowsAndStops() {
        val controller = launchController()
        val activity = controller.get()
        val service = share(activity)
        val lease = SharingState.lease(app)!!
        assertTrue(prefs.getBoolean("running", false))
        fix(62.6150, 25.7300)
        fix(62.6151, 25.7302)
        // Waits for both an upload timestamp and no unacknowledged points left for this lease.
        waitUntil("upload") { prefs.getLong("uploaded", 0) > 0 && LocationQueue(app, lease.getString("id")).count(true) == 0L }
        // count() includes acknowledged points, so both fixes are still stored.
        assertEquals(2L, LocationQueue(app, lease.getString("id")).count())
        val shown = status(activity)
        assertTrue(shown, shown.startsWith("Jaat: Hirvijahti Korpijärvi · 5 s\nGPS "))
        assertTrue(shown, shown.endsWith("Jonossa 0 pistettä"))
        // Moves 5 s, the interval the stub's live reply gives for an active hunt, so the next poll
        // lists this user as a live hunter.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitUntil("live hunter") { texts(activity.window.decorView).contains("Kartta 5 s välein · 1 koiraa · 1 metsästäjää") }

        // A stop that cannot reach the server stays pending; returning to the app retries it.
        StubServer.stop()
        stopAndDeliver(activity, service)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Paikannus lopetettu. Palvelimen pysäytyskuittaus odottaa yhteyttä.", status(activity).substringBefore("\n"))
        StubServer.start()
        // Pausing and resuming the activity triggers the retry of the pending stop.
        controller.pause().resume()
        waitUntil("stop confirmed") { !prefs.getBoolean("stopPending", true) }
        // The stub refuses points for an ended share with 409, so even an empty upload proves the
        // stop reached the server.
        val ended = runCatching {
            HunterApi.request("/api/mobile/shares/${lease.getString("id")}/points", JSONObject().put("points", org.json.JSONArray()), token)
        }.exceptionOrNull() as ApiError
        assertEquals(409, ended.status)
    }

    @Test
    fun shareEndedOnServerStopsLocally() {
        val activity = launch()
        val service = share(activity)
        val hunt = HunterApi.request("/api/workspace?club=c1", token = token).getJSONArray("hunts").objects().first { it.getString("id") == "h1" }
        // hunt.state needs the hunt's current version, otherwise the stub answers 409. Ending the
        // hunt also marks its live shares ended.
        HunterApi.request("/api/actions", JSONObject().put("type", "hunt.state").put("clubId", "c1")
            .put("data", JSONObject().put("id", "h1").put("version", hunt.getInt("version")).put("state", "ended")), token)
        fix(62.6150, 25.7300)
        // The next upload is refused for the ended share. The service stops itself and clears both
        // running and stopPending.
        waitUntil("ended locally") { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(prefs.getBoolean("running", true))
        assertFalse(prefs.getBoolean("stopPending", true))
    }

    @Test
    fun sharingRefusedWhenHuntIsNotActive() {
        val activity = launch()
        // Position 0 is not the active hunt chosen at launch. The SHARE click shows a toast and
        // starts no service.
        activity.findViewById<Spinner>(MainActivity.HUNT).setSelection(0)
        activity.findViewById<android.view.View>(MainActivity.SHARE).performClick()
        assertEquals("Valitse käynnissä oleva jahti, johon kuulut osallistujana.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).peekNextStartedService() == null)
    }

    @Test
    fun recordingIntervalIsLeaseAndGpsInterval() {
        val activity = launch()
        // Opens the overflow menu, runs the item with id 1 and picks the third entry of the dialog
        // that follows.
        views(activity.window.decorView).first { it.contentDescription == "Valikko" }.performClick()
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        shadowOf(latestDialog()).clickOnItem(2)
        share(activity)
        // That choice sets the lease interval to 15 s, and the last GPS request asks for updates
        // every 15000 ms.
        assertEquals(15, SharingState.lease(app)!!.getInt("interval"))
        val requests = shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER)
        assertEquals(15000L, requests.last().intervalMillis)
    }
}
