/*
 * Builds the club and hunt management dialogs: founding and joining a club, invite codes, member
 * roles, hunt planning, hunt state changes and sharing one's own dogs. Each screen is a vertical
 * form built with the small view helpers and shown through form or track. A submit sends a request
 * on the worker executor, and the reply comes back through ui and is checked by valid. Only then
 * is the returned workspace handed to publish, together with an optional hunt id. Shown dialogs
 * stay in a set so that close can clear the screen before the next dialog opens, and fresh reloads
 * the workspace before the list screens.
 */
package fi.zensavio.metsastaja

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Rect
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * current supplies the workspace JSON the dialogs read, or null while none is loaded. publish
 * takes a new workspace and, as its second argument, a hunt id or null.
 */
class HuntManagement(private val activity: Activity, private val worker: Executor, private val current: () -> JSONObject?, private val publish: (JSONObject, String?) -> Unit) {
    companion object {
        /**
         * These values are assigned as view ids to the club name, hunt fields and invite code
         * views so they can be found by id.
         */
        const val CLUB_NAME = 210
        const val HUNT_NAME = 211
        const val HUNT_TYPE = 212
        const val HUNT_LEADER = 213
        const val HUNT_NOTE = 214
        const val INVITE_CODE = 216
    }

    private val green = Color.rgb(32, 60, 48)
    /**
     * Holds every dialog shown through track until its dismiss listener removes it. close iterates
     * over it.
     */
    private val dialogs = LinkedHashSet<AlertDialog>()
    /**
     * A linked map, so the role picker lists roles in this order. Role codes missing from it are
     * shown raw in the member list.
     */
    private val roleNames = linkedMapOf("hunter" to "Metsästäjä", "leader" to "Jahtien johtaja", "admin" to "Ylläpitäjä", "viewer" to "Katselija")
    /**
     * Labels for hunt state codes, used in the hunt list, the detail header, the confirmation
     * title and the toast after a state change.
     */
    private val states = mapOf("prepared" to "Suunniteltu", "active" to "Käynnissä", "paused" to "Tauolla", "ended" to "Päättynyt")

    /**
     * Converts density-independent units to pixels, truncating. For example, at density 2.75,
     * dp(20) gives 55.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * The signed-in user's id. It hides that user's own role button and decides hunt visibility,
     * leadership and dog ownership.
     */
    private fun me() = PrivateSettings(activity).get("userId")
    // Results are dropped if the session, the selected club or the activity changed meanwhile.
    private fun valid(token: String, club: String) = !activity.isDestroyed && HunterApi.token(activity) == token && current()?.optString("clubId") == club
    /**
     * Runs the job on the UI thread, but only if the activity has not been destroyed by the time
     * it runs.
     */
    private fun ui(job: () -> Unit) = activity.runOnUiThread { if (!activity.isDestroyed) job() }
    private fun message(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    /**
     * Registers the dialog before showing it, so close can reach it. The dismiss listener clears
     * lastDialog only if it still points to this dialog, so a newer dialog stays recorded.
     */
    private fun track(dialog: AlertDialog): AlertDialog {
        dialogs += dialog
        lastDialog = dialog
        dialog.setOnDismissListener { dialogs -= dialog; if (lastDialog == dialog) lastDialog = null }
        dialog.show()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    /**
     * Iterates over a copy, so dismiss listeners that remove entries from the set cannot disturb
     * the loop.
     */
    fun close() = dialogs.toList().forEach(AlertDialog::dismiss)
    /**
     * The most recently shown dialog that is still open, or null. Readable inside the module but
     * set only here.
     */
    internal var lastDialog: AlertDialog? = null
        private set

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(4), dp(20), dp(8)) }
    private fun label(p: LinearLayout, text: String, bold: Boolean = false) = TextView(activity).apply { this.text = text; textSize = 14f; setTextColor(green); setPadding(0, dp(9), 0, dp(5)); if (bold) setTypeface(null, android.graphics.Typeface.BOLD); p.addView(this) }
    /**
     * Adds a bold title label and then the text field. A multiline field spans 2 to 5 lines;
     * otherwise input stays on a single line.
     */
    private fun input(p: LinearLayout, title: String, value: String = "", idValue: Int = View.NO_ID, multiline: Boolean = false) = label(p, title, true).run { EditText(activity).apply { id = idValue; setText(value); setTextColor(green); textSize = 16f; isSingleLine = !multiline; if (multiline) { minLines = 2; maxLines = 5; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE }; p.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) } }
    /**
     * Items are key-to-label pairs, and only the labels are displayed. The list is stored in the
     * tag for chosen. A value that matches no key makes indexOfFirst return -1, which is coerced
     * to 0, so the first item is selected.
     */
    private fun pick(p: LinearLayout, title: String, items: List<Pair<String, String>>, value: String = "", idValue: Int = View.NO_ID) = label(p, title, true).let {
        Spinner(activity).apply { id = idValue; adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, items.map { item -> item.second }).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }; setSelection(items.indexOfFirst { item -> item.first == value }.coerceAtLeast(0)); tag = items; p.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(45))) }
    }
    /**
     * Maps the selected position back to its key through the list stored in the tag. Returns an
     * empty string when no valid position is selected.
     */
    private fun chosen(spinner: Spinner) = @Suppress("UNCHECKED_CAST") (spinner.tag as List<Pair<String, String>>).getOrNull(spinner.selectedItemPosition)?.first ?: ""
    private fun actionButton(p: LinearLayout, text: String, click: () -> Unit) = Button(activity).apply { this.text = text; isAllCaps = false; setTextColor(green); p.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); setOnClickListener { click() } }

    // Limits dialog content to 64 % of the screen height so the buttons stay visible.
    private fun scroll(p: LinearLayout) = object : ScrollView(activity) {
        override fun onMeasure(w: Int, h: Int) {
            // For example, a 2000 px tall screen gives a cap of 1280 px. An unspecified parent
            // height uses the cap; otherwise the smaller of the cap and the offered size is used.
            val maximum = (resources.displayMetrics.heightPixels * 0.64).toInt()
            val height = if (MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED) maximum else minOf(maximum, MeasureSpec.getSize(h))
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        }
    }.apply { addView(p) }

    /**
     * Appends a hidden error label to the form. The positive button is created with a null
     * listener, and a click listener is attached after track has shown the dialog, because
     * AlertDialog buttons exist only then. Clicks therefore reach submit without closing the
     * dialog, and each click first hides the previous error.
     */
    private fun form(title: String, p: LinearLayout, positive: String = "Tallenna", submit: (AlertDialog, TextView) -> Unit) = label(p, "", false).apply { setTextColor(Color.rgb(166, 48, 28)); visibility = TextView.GONE }.let { error ->
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(scroll(p)).setNegativeButton("Peruuta", null).setPositiveButton(positive, null).create()
        track(dialog).apply { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { error.visibility = TextView.GONE; submit(this, error) } }
    }

    /**
     * Shows the error both inline and as a toast. The scroll runs in post so the label has been
     * laid out and its width and height are known.
     */
    private fun fail(e: TextView, text: String) {
        e.text = text
        e.visibility = TextView.VISIBLE
        message(text)
        e.post { e.requestRectangleOnScreen(Rect(0, 0, e.width, e.height), true) }
    }

    /**
     * Generic action request. It returns silently when no workspace is loaded, and it disables the
     * positive button to stop repeated submits while the request runs. On success it publishes the
     * returned workspace with the id chosen by target, dismisses the form, and only then calls
     * done. On failure the error is shown and the button is enabled again, but only if the session
     * and club are unchanged and the form is still open.
     */
    private fun post(type: String, data: JSONObject, d: AlertDialog, error: TextView, target: (JSONObject) -> String? = { null }, done: (JSONObject) -> Unit = {}) {
        val activeClub = current()?.getString("clubId") ?: return
        val token = HunterApi.token(activity)
        d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        worker.execute {
            try {
                val response = HunterApi.request("/api/actions", JSONObject().put("type", type).put("clubId", activeClub).put("data", data), token)
                ui {
                    if (!valid(token, activeClub)) return@ui
                    publish(response.getJSONObject("workspace"), target(response)); d.dismiss(); done(response)
                }
            } catch (failure: Exception) {
                ui {
                    if (valid(token, activeClub) && d.isShowing) {
                        fail(error, failure.message ?: "Tallennus epäonnistui.")
                        d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Reloads the selected club's workspace behind a cancellable progress dialog. Cancelling
     * dismisses the dialog, and the isShowing check then discards a late reply instead of
     * publishing it or opening the next screen.
     */
    private fun fresh(done: (JSONObject) -> Unit) {
        val workspace = current() ?: return
        val activeClub = workspace.getString("clubId"); val token = HunterApi.token(activity)
        val dialog = AlertDialog.Builder(activity).setTitle("Päivitetään porukan tiedot…").setView(ProgressBar(activity)).setNegativeButton("Peruuta", null).create()
        track(dialog)
        worker.execute {
            try {
                val response = HunterApi.request("/api/workspace?club=$activeClub", null, token)
                ui { if (valid(token, activeClub) && dialog.isShowing) { dialog.dismiss(); publish(response, null); done(response) } }
            } catch (error: Exception) { ui { if (valid(token, activeClub) && dialog.isShowing) { dialog.dismiss(); message(error.message ?: "Porukan päivitys epäonnistui.") } } }
        }
    }

    /**
     * Item ids select the action. The invite item stays visible but is disabled for anyone whose
     * workspace role is not admin.
     */
    fun groupMenu(anchor: View) { 
        val p = PopupMenu(activity, anchor)
        val admin = current()?.optString("role") == "admin"
        p.menu.add(0,0,0,"Perusta porukka")
        p.menu.add(0,1,1,"Luo ja jaa kutsukoodi").isEnabled = admin
        p.menu.add(0,2,2,"Porukan jäsenet")
        p.menu.add(0,3,3,"Liity porukkaan")
        p.setOnMenuItemClickListener { 
            when(it.itemId) {
                0 -> createClub()
                1 -> createInvite()
                2 -> members()
                3 -> joinClub()
            }
            true 
        }
        p.show() 
    }
    
    /**
     * The name is trimmed and must be 1 to 120 characters. After the club is added, createInvite
     * runs, and it opens the invite form only if the current workspace role is admin.
     */
    fun createClub() { 
        if (current() == null) { message("Odota porukan tietojen latautumista."); return }
        column().run { 
            val name = input(this, "Porukan nimi", idValue = CLUB_NAME)
            form("Perusta metsästysporukka",this,"Perusta porukka") { d,e -> 
                val value = name.text.toString().trim()
                if (value.isEmpty() || value.length > 120) fail(e, "Anna porukalle nimi (1–120 merkkiä).")
                else post("club.add", JSONObject().put("name", value), d, e) { createInvite() }
            } 
        } 
    }
    
    /**
     * Codes shorter than 8 characters after trimming are rejected before any request. The join
     * endpoint returns a whole workspace, which is published directly rather than read from a
     * workspace field.
     */
    fun joinClub() { 
        if (current() == null) return
        column().run { 
            val code = input(this, "Kutsukoodi")
            form("Liity porukkaan",this,"Liity") { d,e -> 
                val value = code.text.toString().trim(); if (value.length < 8) fail(e,"Syötä porukan kutsukoodi.") else {
                val token = HunterApi.token(activity); val activeClub = current()!!.getString("clubId")
                d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                worker.execute {
                    try {
                        val response = HunterApi.request("/api/clubs/join", JSONObject().put("code", value), token)
                        ui { if (valid(token, activeClub)) { publish(response, null); d.dismiss(); message("Liityit porukkaan.") } }
                    } catch (error: Exception) {
                        ui { if (valid(token, activeClub) && d.isShowing) { fail(e, error.message ?: "Liittyminen epäonnistui."); d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true } }
                    }
                }
                }
            } 
        } 
    }
    
    /**
     * Only admins can create a code. The form sends an empty action body, and the reply's invite
     * and inviteExpires are passed on to showInvite.
     */
    fun createInvite() { 
        val c=current()?:return
        if (c.optString("role") != "admin") { message("Porukan ylläpitäjä muodostaa kutsukoodin."); return }
        column().run { 
            label(this,"Kutsukoodi on voimassa 24 tuntia. Uusi koodi peruu tämän porukan aikaisemman kutsukoodin.")
            form("Kutsu porukkaan",this,"Luo kutsukoodi") { d,e -> post("invite.create",JSONObject(),d,e) { r-> showInvite(r.getString("invite"), r.getLong("inviteExpires")) } } 
        } 
    }
    
    /**
     * The club name comes from the clubs entry whose id matches the workspace clubId, falling back
     * to a generic label. The copy button marks the clip as sensitive through EXTRA_IS_SENSITIVE
     * in the clip description extras.
     */
    private fun showInvite(code: String, expires: Long) {
        val currentWorkspace = current() ?: return
        val clubName = currentWorkspace.getJSONArray("clubs").objects().firstOrNull { it.getString("id") == currentWorkspace.getString("clubId") }?.getString("name") ?: "Porukka"
        val base = column()
        label(base,clubName,true)
        label(base,code,true).apply{id=INVITE_CODE;textSize=23f;typeface=android.graphics.Typeface.MONOSPACE; setTextIsSelectable(true)}
        label(base,"Voimassa 24 tuntia. Kutsuttu liittyy omalla käyttäjätilillään.")
        actionButton(base,"Jaa WhatsAppissa"){GroupInvitation.share(activity,clubName,code,expires,true)}
        actionButton(base,"Jaa muulla sovelluksella"){GroupInvitation.share(activity,clubName,code,expires,false)}
        actionButton(base,"Kopioi kutsukoodi"){activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Metsästäjä-kutsu",code).apply{description.extras=PersistableBundle().apply{putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true)}});message("Kutsukoodi kopioitu.")}
        track(AlertDialog.Builder(activity).setTitle("Jaa kutsu").setView(scroll(base)).setPositiveButton("Sulje",null).create())
    }
    
    /**
     * Runs after a fresh reload, so the list reflects the server. Admins get a role button for
     * every member except themselves. The refresh button closes every dialog and reloads.
     */
    fun members() { fresh { w ->
        val base = column()
        val admin = w.optString("role") == "admin"
        w.getJSONArray("members").objects().forEach { member ->
            label(base, member.getString("name"), true); label(base, roleNames[member.getString("role")] ?: member.getString("role"))
            if (admin && member.getString("id") != me()) actionButton(base, "Vaihda roolia") { changeRole(member) }
        }
        actionButton(base, "Päivitä jäsenet") { close(); members() }
        if (admin) actionButton(base, "Luo ja jaa kutsukoodi") { close(); createInvite() }
        track(AlertDialog.Builder(activity).setTitle("Porukan jäsenet").setView(scroll(base)).setPositiveButton("Sulje", null).create())
    } }

    /**
     * The picker starts on the member's current role. After a successful save, every dialog is
     * closed and the member list is reloaded.
     */
    private fun changeRole(m: JSONObject) { column().run { val roles = roleNames.map { it.key to it.value }; val picker = pick(this,"Rooli",roles,m.getString("role")); form(m.getString("name"), this) { d,e -> post("member.role",JSONObject().put("id",m.getString("id")).put("role",chosen(picker)),d,e) { close(); members() } } } }

    /**
     * Admins and leaders see every hunt. Other users see a hunt only if they are in its
     * participants or are its deputy. For example, a hunter listed in just one of three hunts sees
     * only that one.
     */
    fun hunts() { fresh { w ->
        val base = column()
        val manage = listOf("admin", "leader").contains(w.optString("role"))
        if (manage) actionButton(base, "Perusta jahti") { close(); editHunt(null) }
        val visible = w.getJSONArray("hunts").objects().filter { manage || me() in it.getJSONArray("participants").strings() || it.optString("deputyId") == me() }
        if (visible.isEmpty()) label(base, "Porukalla ei ole vielä sinulle näkyviä jahteja.")
        visible.forEach { item -> actionButton(base, item.getString("name") + "\n" + item.getString("date") + " · " + states[item.getString("state")]) { close(); detail(item) } }
        track(AlertDialog.Builder(activity).setTitle("Porukan jahdit").setView(scroll(base)).setPositiveButton("Sulje",null).create())
    } }
    /**
     * Reloads first, so the role check uses the server's current role rather than the cached one.
     */
    fun newHunt() { fresh { w -> if (listOf("admin", "leader").contains(w.optString("role"))) editHunt(null) else message("Ylläpitäjä tai jahtien johtaja perustaa jahdin.") } }

    /**
     * Initial ids are filtered to current members, so ids of people no longer in the club are
     * dropped. The returned set is changed live by the checkboxes and read when the form is
     * submitted.
     */
    private fun selectPeople(p: LinearLayout, w: JSONObject, initial: List<String>): MutableSet<String> {
        label(p,"Osallistujat",true)
        val activeIds = w.getJSONArray("members").objects().map { it.getString("id") }.toSet()
        val result = initial.filter { it in activeIds }.toMutableSet()
        w.getJSONArray("members").objects().forEach { member ->
            val id = member.getString("id")
            p.addView(CheckBox(activity).apply { text=member.getString("name"); tag="participant:$id"; isChecked=id in result; setOnCheckedChangeListener { _, checked -> if (checked) result += id else result -= id } })
        }
        return result
    }

    /**
     * The returned set starts from the initial ids and follows the checkboxes. It is read at
     * submit time.
     */
    private fun selectDogs(p: LinearLayout, w: JSONObject, initial: List<String>): MutableSet<String> {
        label(p,"Koirat",true)
        val result = initial.toMutableSet()
        val dogs = w.getJSONArray("dogs").objects()
        if (dogs.isEmpty()) label(p,"Porukkaan ei ole vielä lisätty koiria.")
        dogs.forEach { dog -> val id=dog.getString("id"); p.addView(CheckBox(activity).apply { text=dog.getString("name"); tag="dog:$id"; isChecked=id in result; setOnCheckedChangeListener { _, checked -> if (checked) result += id else result -= id } }) }
        return result
    }

    /**
     * A null argument means a new hunt. The date falls back to today when it is missing or does
     * not parse, since runCatching also catches LocalDate.parse failing on null or an empty
     * string.
     */
    private fun editHunt(old: JSONObject?) { val currentWorkspace=current()?:return; val base=column()
        val name=input(base,"Jahdin nimi",old?.optString("name").orEmpty(),HUNT_NAME)
        var day=runCatching{LocalDate.parse(old?.optString("date"))}.getOrElse{LocalDate.now()}
        // The listener is replaced so that it receives the button as it. DatePickerDialog months
        // are 0-based, so picking March gives m = 2 and LocalDate month 3.
        actionButton(base,"Päivä: $day"){}.setOnClickListener{DatePickerDialog(activity,{_,y,m,d->day=LocalDate.of(y,m+1,d);(it as Button).text="Päivä: $day"},day.year,day.monthValue-1,day.dayOfMonth).show()}
        val type=pick(base,"Jahdin laji",listOf("deer" to "Hirvi ja peura","small" to "Pienriista ja koira"),old?.optString("type").orEmpty().ifEmpty{"deer"},HUNT_TYPE)
        val activeLeaders=currentWorkspace.getJSONArray("members").objects().filter{it.optString("role") in listOf("admin","leader")}.map{it.getString("id") to it.getString("name")}
        // For an existing hunt, optString never returns null, so me() is the default only for a
        // new hunt. A missing or non-leader leaderId matches no item, so the first leader is
        // selected.
        val leader=pick(base,"Nimetty johtaja",activeLeaders,old?.optString("leaderId")?:me(),HUNT_LEADER)
        val deputy=pick(base,"Varajohtaja",listOf("" to "Ei nimetty")+activeLeaders,old?.optString("deputyId").orEmpty())
        val areas=listOf("" to "Ei valittu")+currentWorkspace.getJSONArray("areas").objects().map{it.getString("id") to it.getString("name")}
        val area=pick(base,"Alue",areas,old?.optString("areaId").orEmpty())
        // A new hunt starts with every club member checked. An edited hunt starts from its stored
        // participants.
        val participants=selectPeople(base,currentWorkspace,old?.getJSONArray("participants")?.strings()?:currentWorkspace.getJSONArray("members").objects().map{it.getString("id")})
        val dogs=selectDogs(base,currentWorkspace,old?.getJSONArray("dogs")?.strings()?:emptyList())
        val note=input(base,"Suunnitelma ja lisätiedot",old?.optString("note").orEmpty(),HUNT_NOTE,true)
        form(if(old==null)"Perusta jahti"else"Muokkaa jahtia",base,"Tallenna jahti"){d,e->
            val value=name.text.toString().trim(); if(value.isEmpty() || value.length>120){fail(e,"Anna jahdille nimi (1–120 merkkiä).");return@form}
            val data=JSONObject().put("name",value).put("date",day.toString()).put("type",chosen(type)).put("leaderId",chosen(leader)).put("deputyId",chosen(deputy)).put("areaId",chosen(area)).put("participants",JSONArray(participants.toList())).put("dogs",JSONArray(dogs.toList())).put("note",note.text.toString())
            // Edits also send the id and version of the hunt as it was loaded.
            if(old!=null)data.put("id",old.getString("id")).put("version",old.getInt("version"))
            // The server's savedId selects the hunt to focus. After the save, that hunt is looked
            // up in the returned workspace and its detail dialog opens.
            post("hunt.save",data,d,e,{it.getString("savedId")}){r->r.getJSONObject("workspace").getJSONArray("hunts").objects().first{it.getString("id")==r.getString("savedId")}.let(::detail)}
        } }

    /**
     * The buttons depend on role, state and leadership. Managing needs the admin or leader role,
     * and actualLeader also needs the user to be the named leader or deputy. For example, a deputy
     * viewing a paused hunt gets continue, end and participant buttons.
     */
    private fun detail(h: JSONObject) { val currentWorkspace=current()?:return; val base=column()
        val state=h.getString("state")
        val manage=listOf("admin","leader").contains(currentWorkspace.optString("role"))
        val actualLeader=manage&&me() in listOf(h.optString("leaderId"),h.optString("deputyId"))
        label(base,h.getString("date")+" · "+states[state],true); label(base,"${h.getJSONArray("participants").length()} osallistujaa · ${h.getJSONArray("dogs").length()} koiraa")
        if(h.optString("note").isNotBlank())label(base,h.getString("note"))
        // Publishes the same workspace, focused on this hunt, and then clears every dialog.
        actionButton(base,"Avaa kartta"){publish(currentWorkspace,h.getString("id"));close()}
        // Reloads before editing, so the form uses the latest version of the hunt, not the one
        // this dialog was opened with.
        if(manage&&state=="prepared")actionButton(base,"Muokkaa suunnitelmaa"){close();fresh{o->editHunt(o.getJSONArray("hunts").objects().first{it.getString("id")==h.getString("id")})}}
        if(manage&&state!="ended"&&(state=="prepared"||actualLeader))actionButton(base,"Muuta osallistujia ja koiria"){close();editParticipants(h)}
        if(actualLeader&&state in listOf("prepared","paused"))actionButton(base,if(state=="prepared")"Aloita jahti"else"Jatka jahtia"){close();changeState(h,"active")}
        if(actualLeader&&state=="active")actionButton(base,"Tauko"){close();changeState(h,"paused")}
        if(actualLeader&&state!="ended")actionButton(base,"Päätä jahti"){close();changeState(h,"ended")}
        // The share button appears only in an active hunt and only when the user owns at least one
        // dog listed in the hunt.
        if(state=="active")currentWorkspace.getJSONArray("dogs").objects().firstOrNull{it.optString("ownerId")==me()&&h.getJSONArray("dogs").strings().contains(it.getString("id"))}?.let{actionButton(base,"Jaa omat koirat jahtiin"){close();shareDogs(h)}}
        if(!actualLeader&&state!="ended")label(base,"Nimetty johtaja tai varajohtaja aloittaa ja päättää jahdin.")
        track(AlertDialog.Builder(activity).setTitle(h.getString("name")).setView(scroll(base)).setPositiveButton("Sulje",null).create())
    }

    /**
     * The hunt is looked up again in the reloaded workspace, so the id and version sent match the
     * server's latest copy.
     */
    private fun editParticipants(old: JSONObject) { fresh { w ->
        val hunt=w.getJSONArray("hunts").objects().first{it.getString("id")==old.getString("id")}
        val base=column(); label(base,"Lisää porukkaan liittyneet jäsenet tähän jahtiin. Nimetty johto säilyy osallistujissa. Jokainen käynnistää oman sijaintijakonsa itse.")
        val participants=selectPeople(base,w,hunt.getJSONArray("participants").strings())
        val dogs=selectDogs(base,w,hunt.getJSONArray("dogs").strings())
        form("Jahdin osallistujat",base,"Tallenna"){d,e->
            val data=JSONObject().put("id",hunt.getString("id")).put("version",hunt.getInt("version")).put("participants",JSONArray(participants.toList())).put("dogs",JSONArray(dogs.toList()))
            post("hunt.participants",data,d,e,{hunt.getString("id")}){r->r.getJSONObject("workspace").getJSONArray("hunts").objects().first{it.getString("id")==hunt.getString("id")}.let(::detail)}
        }
    } }

    /**
     * After a successful end, local location sharing is stopped when its lease names this hunt and
     * the running flag is set. The toast is shown for every state.
     */
    private fun changeState(h: JSONObject, state: String) { val base=column()
        label(base,h.getString("name"),true)
        label(base,when(state){"active"->"Aloita jahti. Osallistujat hyväksyvät oman sijaintinsa jakamisen erikseen.";"ended"->"Päätä jahti. Osallistujien yhteinen sijaintijako päättyy.";else->"Siirrä jahti tauolle."})
        form(states[state]?:state,base,"Vahvista"){d,e->post("hunt.state",JSONObject().put("id",h.getString("id")).put("version",h.getInt("version")).put("state",state),d,e,{h.getString("id")}){if(state=="ended"){val lease=SharingState.lease(activity);if(lease?.optString("huntId")==h.getString("id")&&SharingState.prefs(activity).getBoolean("running",false))SharingState.stop(activity)};message("Jahti: "+states[state])}}
        }

    /**
     * Only dogs the user owns that are listed in this hunt are offered. A dog starts checked if it
     * is already shared to this hunt and its shareUntil, in seconds, is still in the future.
     */
    private fun shareDogs(h: JSONObject) { val currentWorkspace=current()?:return; val dogs=currentWorkspace.getJSONArray("dogs").objects().filter{it.optString("ownerId")==me()&&h.getJSONArray("dogs").strings().contains(it.getString("id"))}
        val base=column(); label(base,"Valitse omat koirat, joiden sijainti ja uusi kulkujälki jaetaan tämän jahdin osallistujille. Jako on voimassa enintään 8 tuntia.")
        val selected=dogs.filter{it.optString("shareHunt")==h.getString("id")&&it.optLong("shareUntil")>System.currentTimeMillis()/1000}.map{it.getString("id")}.toMutableSet()
        dogs.forEach{dog->base.addView(CheckBox(activity).apply{text=dog.getString("name");isChecked=dog.getString("id") in selected;setOnCheckedChangeListener{_,checked->if(checked)selected+=dog.getString("id")else selected-=dog.getString("id")}})}
        form("Jaa omat koirat",base,"Tallenna koirien jako"){d,e->
            val token=HunterApi.token(activity); val activeClub=currentWorkspace.getString("clubId"); val initialSelection=selected.toSet(); d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled=false
            worker.execute {
                try {
                    var latest=currentWorkspace
                    // One dog.share request goes out per dog that is selected or currently shared
                    // to this hunt. Unselected dogs are sent an empty huntId. For example, with A
                    // selected, B previously shared but now unchecked, and C neither, A gets the
                    // hunt id, B gets an empty string and C is skipped. Each reply's workspace
                    // replaces latest, so the publish uses the last one. Requests that succeeded
                    // before a failure stay applied, which is why the error asks the user to check
                    // the state.
                    dogs.forEach { dog -> val id=dog.getString("id"); if (id in initialSelection || dog.optString("shareHunt")==h.getString("id")) latest=HunterApi.request("/api/actions",JSONObject().put("clubId",activeClub).put("type","dog.share").put("data",JSONObject().put("id",id).put("huntId",if(id in initialSelection)h.getString("id")else"")),token).getJSONObject("workspace") }
                    ui { if(valid(token,activeClub)){publish(latest,h.getString("id"));d.dismiss();message("Koirien jaon asetukset tallennettu.")} }
                } catch(error: Exception) { ui { if(valid(token,activeClub)&&d.isShowing){fail(e,"Tarkista koirien jaon tila päivityksen jälkeen. ${error.message?:"Yhteysvirhe"}");d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled=true} } }
            }
        }
    }
}
