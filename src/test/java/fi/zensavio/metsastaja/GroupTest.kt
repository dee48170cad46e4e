package fi.zensavio.metsastaja

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @Before fun server() = freshServer()


    @Test
    fun createClubRefusesEmptyNameThenGivesInviteCode() {
        signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        activity.findViewById<android.view.View>(MainActivity.GROUP_ACTIONS).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(0))
        val form = latestDialog()
        positive(form)
        assertTrue(form.isShowing)
        assertTrue(dialogTexts(form).contains("Anna porukalle nimi (1–120 merkkiä)."))
        form.findViewById<EditText>(HuntManagement.CLUB_NAME).setText("Uusi porukka")
        positive(form)
        waitUntil("invite form") { latestDialog() != form && dialogTexts().contains("Kutsukoodi on voimassa 24 tuntia. Uusi koodi peruu tämän porukan aikaisemman kutsukoodin.") }
        assertEquals("Uusi porukka", activity.findViewById<Spinner>(MainActivity.CLUB).selectedItem)
        val inviteForm = latestDialog()
        positive(inviteForm)
        waitUntil("invite code") { latestDialog() != inviteForm }
        val code = latestDialog().findViewById<TextView>(HuntManagement.INVITE_CODE).text.toString()
        assertTrue(code, code.length >= 8)
    }

    @Test
    fun joinClubByCodeRefusesShortCode() {
        val admin = signIn("aino@example.fi", "hirvi2026")
        val code = HunterApi.request("/api/actions", JSONObject().put("type", "invite.create").put("clubId", "c1")
            .put("data", JSONObject()), admin).getString("invite")
        signIn("daniel@example.fi", "susi2026")
        val activity = launch()
        assertEquals(0, activity.findViewById<Spinner>(MainActivity.CLUB).adapter.count)
        activity.management.joinClub()
        val form = latestDialog()
        val field = views(form.window!!.decorView).filterIsInstance<EditText>().single()
        field.setText("ABC")
        positive(form)
        assertTrue(dialogTexts(form).contains("Syötä porukan kutsukoodi."))
        field.setText(code)
        positive(form)
        waitUntil("joined") { !form.isShowing }
        assertEquals("Korpijärven metsästysseura", activity.findViewById<Spinner>(MainActivity.CLUB).selectedItem)
    }

    @Test
    fun membersListAndRoleChange() {
        val admin = signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        activity.management.members()
        waitUntil("members") { dialogTexts().contains("Cecilia Carlsson") }
        val list = latestDialog()
        // Admins get no role button for themselves: Bertil's comes first, then Cecilia's.
        val roleButtons = views(list.window!!.decorView).filterIsInstance<android.widget.Button>().filter { it.text == "Vaihda roolia" }
        assertEquals(2, roleButtons.size)
        roleButtons[1].performClick()
        val form = latestDialog()
        views(form.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(1)
        positive(form)
        waitUntil("members again") { !form.isShowing && dialogTexts().contains("Cecilia Carlsson") }
        val cecilia = HunterApi.request("/api/workspace?club=c1", token = admin).getJSONArray("members").objects().first { it.getString("id") == "u3" }
        assertEquals("leader", cecilia.getString("role"))
    }
}
