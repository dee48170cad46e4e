/*
 * Checks MainActivity's workspace screen against the stub server's seeded data. It covers the club
 * and hunt spinners, the live-poll status line, the management buttons during reloads, the
 * participants dialog and the voice tools. Each test resets the server and signs in before launch.
 * Results are read from view texts, dialogs, toasts and started intents.
 */
package fi.zensavio.metsastaja

import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import fi.zensavio.stubserver.StubServer
import fi.zensavio.voice.VoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @Before fun server() {
        freshServer()
        signIn("aino@example.fi", "hirvi2026")
    }

    /**
     * The line starting with Kartta shows the poll interval and the dog and hunter counts from the
     * latest live reply.
     */
    private fun connection(activity: MainActivity) = texts(activity.window.decorView).first { it.startsWith("Kartta ") }
    private fun tool(activity: MainActivity, label: String) = button(activity.window.decorView, label).performClick()

    @Test
    fun workspaceShowsClubsAndHuntsAndSwitchingHuntPollsAgain() {
        val activity = launch()
        val clubs = activity.findViewById<Spinner>(MainActivity.CLUB)
        val hunts = activity.findViewById<Spinner>(MainActivity.HUNT)
        assertEquals("Korpijärven metsästysseura", clubs.selectedItem)
        assertEquals(2, clubs.adapter.count)
        // Aino takes part in the active hunt only; it is chosen first.
        assertEquals(2, hunts.adapter.count)
        assertEquals("Hirvijahti Korpijärvi · käynnissä", hunts.selectedItem)
        // 5 s is the stub's interval for an active hunt. The hunter count is 0 because nobody
        // shares a location yet.
        assertEquals("Kartta 5 s välein · 1 koiraa · 0 metsästäjää", connection(activity))
        hunts.setSelection(0)
        // Position 0 is not the active hunt, so the stub replies with 60 s, shown here as 1 min.
        waitUntil("own dogs poll") { connection(activity).startsWith("Kartta 1 min välein") }
        clubs.setSelection(1)
        // Switching club reloads the hunt list, which now has one entry, and polls again.
        waitUntil("second club") { hunts.adapter.count == 1 && connection(activity) == "Kartta 1 min välein · 1 koiraa · 0 metsästäjää" }
    }

    @Test
    fun managementButtonsReturnWhenAWorkspaceLoadIsDroppedOrFails() {
        val activity = launch()
        val managers = listOf(MainActivity.GROUP_ACTIONS, MainActivity.HUNT_ACTIONS).map { activity.findViewById<Button>(it) }
        fun reload() {
            views(activity.window.decorView).first { it.contentDescription == "Valikko" }.performClick()
            // Menu item id 0 starts a workspace reload. Both management buttons stay disabled
            // until it ends.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(0, 0)
        }
        // Switching hunt while the reload runs drops its reply.
        reload()
        assertTrue(managers.none { it.isEnabled })
        val hunts = activity.findViewById<Spinner>(MainActivity.HUNT)
        // Calls the listener directly, so the hunt change happens at once while the reload is
        // still running.
        hunts.onItemSelectedListener!!.onItemSelected(hunts, null, 0, 0)
        waitUntil("dropped reload") { managers.all { it.isEnabled } }
        StubServer.stop()
        reload()
        // With the server stopped the reload fails with an error text, and the buttons must still
        // be enabled again.
        waitUntil("failed reload") { texts(activity.window.decorView).any { it.startsWith("Yhteysvirhe") } }
        assertTrue(managers.all { it.isEnabled })
    }

    @Test
    fun participantsListShowsLiveDogsWithBattery() {
        val activity = launch()
        tool(activity, "Osallistujat")
        val message = latestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.startsWith("Koira · Musti\nGPS: "))
        // The accuracy and battery come from the dog's track and telemetry in the live reply.
        assertTrue(message, message.endsWith(" · ±7 m · akku 82 %"))
    }

    @Test
    fun huntRadioOpensVoiceForActiveHuntAndNeedsOne() {
        val activity = launch()
        tool(activity, "Puhe")
        // The first voice entry starts VoiceActivity in radio mode. It passes the selected hunt's
        // id as room and the session token.
        shadowOf(latestDialog()).clickOnItem(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, started.component?.className)
        assertEquals("radio", started.getStringExtra("mode"))
        assertEquals("h1", started.getStringExtra("room"))
        assertEquals(HunterApi.token(activity), started.getStringExtra("token"))
        activity.findViewById<Spinner>(MainActivity.HUNT).setSelection(0)
        tool(activity, "Puhe")
        shadowOf(latestDialog()).clickOnItem(0)
        // With a non-active hunt selected, the same entry shows a toast instead of starting an
        // activity.
        assertEquals("Valitse käynnissä oleva jahti, johon kuulut.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dogListeningPolicySavedThroughVoiceControls() {
        val activity = launch()
        tool(activity, "Puhe")
        // Picks the third voice entry, then the first option in the next dialog, and confirms it.
        // waitUntil covers the save running off the main thread.
        shadowOf(latestDialog()).clickOnItem(2)
        shadowOf(latestDialog()).clickOnItem(0)
        positive()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Kuuntelu sallittu tämän jahdin osallistujille." }
    }
}
