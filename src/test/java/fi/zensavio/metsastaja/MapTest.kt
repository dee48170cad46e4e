package fi.zensavio.metsastaja

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import fi.zensavio.stubserver.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun server() = freshServer()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private val tile = "https://app-server.example/api/maps/outdoor/10/580/280"
    private fun map(activity: MainActivity) = activity.findViewById<WebView>(MainActivity.MAP)

    @Test
    fun mapTileFetchedWithStoredTokenPassingStatusAndCacheControl() {
        signIn("aino@example.fi", "hirvi2026")
        val reply = HunterMapRequests.intercept(app, request(tile))!!
        assertEquals(200, reply.statusCode)
        assertEquals("image/png", reply.mimeType)
        assertEquals("public, max-age=86400", reply.responseHeaders["Cache-Control"])
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), reply.data.readBytes().take(4).map { it.toInt() and 0xff })
        PrivateSettings(app).set("token", "")
        val refused = HunterMapRequests.intercept(app, request(tile))!!
        assertEquals(401, refused.statusCode)
        assertEquals("no-store", refused.responseHeaders["Cache-Control"])
    }

    @Test
    fun unreachableServerGives502AndOtherRequestsAreLeftToWebView() {
        assertNull(HunterMapRequests.intercept(app, request("https://example.org/api/maps/outdoor/1/1/1")))
        assertNull(HunterMapRequests.intercept(app, request("https://app-server.example:8443/api/maps/outdoor/1/1/1")))
        assertNull(HunterMapRequests.intercept(app, request("https://app-server.example/api/workspace")))
        StubServer.stop()
        assertEquals(502, HunterMapRequests.intercept(app, request(tile))!!.statusCode)
    }

    @Test
    fun assetLoaderServesMapPage() {
        signIn("aino@example.fi", "hirvi2026")
        val view = map(launch())
        val page = shadowOf(view).webViewClient.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/assets/map/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("window.setBaseLayer = function"))
    }

    @Test
    fun mapOptionsSetBaseLayerAndRefuseMmlLayersWithoutKey() {
        val seed = File.createTempFile("seed", ".json")
        seed.writeText(JSONObject(File("stubs/seed.json").readText()).put("mml", false).toString())
        System.setProperty("stub.seed", seed.path)
        StubServer.reset()
        System.clearProperty("stub.seed")
        signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        val prefs = activity.getSharedPreferences("map-ui", 0)
        button(activity.window.decorView, "Kartta").performClick()
        shadowOf(latestDialog()).clickOnItem(2)
        assertEquals("Palvelun ylläpitäjä voi lisätä MML-avaimen verkkopalvelun Kartta-aineistot-asetukseen.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("base", null))
        button(activity.window.decorView, "Kartta").performClick()
        shadowOf(latestDialog()).clickOnItem(4)
        assertEquals("hunting", prefs.getString("base", null))
        assertEquals("window.setBaseLayer(\"hunting\")", shadowOf(map(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun ownLocationButtonSendsFixToPage() {
        signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        button(activity.window.decorView, "Oma sijainti").performClick()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 62.615; longitude = 25.73; accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
        val script = shadowOf(map(activity)).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window.setOwn({\"lat\":62.615,\"lon\":25.73,\"accuracy\":6"))
        assertTrue(script, script.endsWith(";window.followMe()"))
    }
}
