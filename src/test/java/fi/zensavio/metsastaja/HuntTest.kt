package fi.zensavio.metsastaja

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HuntTest {
    private lateinit var token: String

    @Before fun server() {
        freshServer()
        token = signIn("aino@example.fi", "hirvi2026")
    }

    private fun serverHunt(name: String) = HunterApi.request("/api/workspace?club=c1", token = token)
        .getJSONArray("hunts").objects().first { it.getString("name") == name }

    /** Opens a hunt's detail dialog from the club's hunt list. */
    private fun openHunt(activity: MainActivity, name: String): AlertDialog {
        activity.management.hunts()
        waitUntil("hunt list") { dialogTexts().any { it.startsWith("$name\n") } }
        views(latestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith("$name\n") }.performClick()
        return latestDialog()
    }

    private fun confirmState(activity: MainActivity, name: String, action: String, toast: String) {
        clickInDialog(action, openHunt(activity, name))
        positive()
        waitUntil(toast) { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun createEditChangeParticipantsStartPauseAndEndHunt() {
        val activity = launch()
        activity.management.newHunt()
        waitUntil("hunt form") { dialogTexts().contains("Jahdin nimi") }
        val form = latestDialog()
        form.findViewById<EditText>(HuntManagement.HUNT_NAME).setText("Peurajahti")
        positive(form)
        waitUntil("detail") { !form.isShowing && dialogTexts().contains("Muokkaa suunnitelmaa") }
        assertEquals("Peurajahti · suunniteltu", activity.findViewById<Spinner>(MainActivity.HUNT).selectedItem)
        val created = serverHunt("Peurajahti")
        assertEquals("prepared", created.getString("state"))
        assertEquals(listOf("u1", "u2", "u3"), created.getJSONArray("participants").strings().sorted())

        clickInDialog("Muokkaa suunnitelmaa")
        waitUntil("edit form") { dialogTexts().contains("Jahdin nimi") }
        val edit = latestDialog()
        edit.findViewById<EditText>(HuntManagement.HUNT_NAME).setText("Peurajahti 2")
        positive(edit)
        waitUntil("edited") { !edit.isShowing && dialogTexts().contains("Muuta osallistujia ja koiria") }
        assertEquals(2, serverHunt("Peurajahti 2").getInt("version"))

        clickInDialog("Muuta osallistujia ja koiria")
        waitUntil("participants form") { views(latestDialog().window!!.decorView).any { it.tag == "participant:u3" } }
        val people = latestDialog()
        (views(people.window!!.decorView).first { it.tag == "participant:u3" } as CheckBox).isChecked = false
        positive(people)
        waitUntil("participants saved") { !people.isShowing }
        assertFalse("u3" in serverHunt("Peurajahti 2").getJSONArray("participants").strings())

        confirmState(activity, "Peurajahti 2", "Aloita jahti", "Jahti: Käynnissä")
        assertEquals("active", serverHunt("Peurajahti 2").getString("state"))
        confirmState(activity, "Peurajahti 2", "Tauko", "Jahti: Tauolla")
        assertEquals("paused", serverHunt("Peurajahti 2").getString("state"))
        confirmState(activity, "Peurajahti 2", "Päätä jahti", "Jahti: Päättynyt")
        assertEquals("ended", serverHunt("Peurajahti 2").getString("state"))
    }

    @Test
    fun shareOwnDogsIntoActiveHunt() {
        HunterApi.request("/api/actions", JSONObject().put("type", "dog.share").put("clubId", "c1")
            .put("data", JSONObject().put("id", "d1").put("huntId", "")), token)
        val activity = launch()
        clickInDialog("Jaa omat koirat jahtiin", openHunt(activity, "Hirvijahti Korpijärvi"))
        val form = latestDialog()
        val musti = views(form.window!!.decorView).filterIsInstance<CheckBox>().single()
        assertFalse(musti.isChecked)
        musti.isChecked = true
        positive(form)
        waitUntil("shared") { ShadowToast.getTextOfLatestToast() == "Koirien jaon asetukset tallennettu." }
        val dog = HunterApi.request("/api/workspace?club=c1", token = token).getJSONArray("dogs").objects().first { it.getString("id") == "d1" }
        assertEquals("h1", dog.getString("shareHunt"))
        assertTrue(dog.getLong("shareUntil") > System.currentTimeMillis() / 1000 + 7 * 3600)
    }
}
