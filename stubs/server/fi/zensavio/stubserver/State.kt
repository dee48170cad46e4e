/*
 * Stub server's in-memory state and API (part of the stub server, see StubServer.kt). Seed data
 * comes from stubs/seed.json; times in it are seconds before the moment it is loaded.
 */
package fi.zensavio.stubserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

class State(seed: JSONObject) {
    private val random = SecureRandom()
    private val mml = seed.getBoolean("mml")
    private val users = seed.getJSONArray("users").list()
    private val clubs = seed.getJSONArray("clubs").list().toMutableList()
    private val hunts = seed.getJSONArray("hunts").list().toMutableList()
    private val dogs = seed.getJSONArray("dogs").list()
    private val areas = seed.getJSONArray("areas").list()
    private val plans = seed.getJSONArray("plans").list()
    private val fences = seed.getJSONArray("fences").list()
    private val publicAreas = seed.getJSONObject("publicAreas")
    private val tokens = mutableMapOf<String, String>()
    private val shares = mutableMapOf<String, JSONObject>()

    init {
        val now = System.currentTimeMillis()
        dogs.forEach { dog ->
            dog.put("shareUntil", if (dog.optString("shareHunt").isEmpty()) 0L else now / 1000 + dog.getLong("shareHours") * 3600)
            dog.getJSONArray("track").list().forEach { it.put("measured", now - it.getLong("ago") * 1000) }
        }
    }

    companion object {
        fun load(file: File) = State(JSONObject(file.readText()))
        private val roles = listOf("admin", "leader", "hunter", "viewer")
        private val huntStates = listOf("prepared", "active", "paused", "ended")
    }

    @Synchronized
    fun route(method: String, path: String, query: Map<String, String>, token: String, body: JSONObject): Any {
        if (method == "POST" && path == "/api/mobile/login") return login(body)
        val me = tokens[token] ?: throw ApiFailure(401, "Kirjaudu sisään.")
        val parts = path.removePrefix("/api/").split("/")
        return when {
            method == "POST" && path == "/api/mobile/logout" -> { tokens.remove(token); JSONObject() }
            method == "GET" && path == "/api/workspace" -> workspace(me, query["club"])
            method == "GET" && path == "/api/live" -> live(me, query["club"].orEmpty(), query["hunt"].orEmpty())
            method == "POST" && path == "/api/actions" -> action(me, body)
            method == "POST" && path == "/api/clubs/join" -> join(me, body.optString("code"))
            method == "POST" && parts.size == 3 && parts[0] == "dogs" && parts[2] == "audio-policy" -> audioPolicy(me, parts[1], body)
            method == "POST" && parts.size == 4 && parts[0] == "mobile" && parts[1] == "hunts" && parts[3] == "share" -> share(me, parts[2], body)
            method == "POST" && parts.size == 4 && parts[0] == "mobile" && parts[1] == "shares" && parts[3] == "points" -> points(me, parts[2], body)
            method == "POST" && parts.size == 4 && parts[0] == "mobile" && parts[1] == "shares" && parts[3] == "stop" -> stopShare(me, parts[2])
            method == "GET" && path == "/api/geofence/feed" -> feed(me, query["hunt"].orEmpty())
            method == "GET" && parts.size == 3 && parts[0] == "maps" && parts[1] == "areas" ->
                publicAreas.optJSONObject(parts[2]) ?: throw ApiFailure(404, "Tuntematon aluetaso.")
            method == "GET" && parts.size == 5 && parts[0] == "maps" -> tile(parts[1], parts[2].toInt(), parts[3].toInt(), parts[4].substringBefore(".").toInt())
            else -> throw ApiFailure(404, "Tuntematon osoite.")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull {
            it.getString("email").equals(body.optString("email"), true) && it.getString("password") == body.optString("password")
        } ?: throw ApiFailure(401, "Sähköposti tai salasana on väärin.")
        val token = hex(32)
        tokens[token] = user.getString("id")
        return JSONObject().put("token", token).put("user", pick(user, "id", "name"))
    }

    private fun hex(bytes: Int) = ByteArray(bytes / 2).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()
    private fun userName(id: String) = users.firstOrNull { it.getString("id") == id }?.getString("name").orEmpty()
    private fun role(club: JSONObject, me: String) =
        club.getJSONArray("members").list().firstOrNull { it.getString("id") == me }?.getString("role")
    private fun club(me: String, id: String) = clubs.firstOrNull { it.getString("id") == id && role(it, me) != null }
        ?: throw ApiFailure(403, "Et ole tämän porukan jäsen.")
    private fun hunt(club: JSONObject, id: String) =
        hunts.firstOrNull { it.getString("id") == id && it.getString("clubId") == club.getString("id") }
            ?: throw ApiFailure(404, "Jahtia ei löydy.")
    private fun huntOfMine(me: String, id: String) = hunts.firstOrNull { it.getString("id") == id }
        ?.also { club(me, it.getString("clubId")) } ?: throw ApiFailure(404, "Jahtia ei löydy.")
    private fun takesPart(hunt: JSONObject, me: String) = me in hunt.getJSONArray("participants").strings() ||
        hunt.optString("leaderId") == me || hunt.optString("deputyId") == me

    private fun workspace(me: String, clubId: String?): JSONObject {
        val mine = clubs.filter { role(it, me) != null }
        val club = if (clubId.isNullOrEmpty()) mine.firstOrNull() else club(me, clubId)
        val result = JSONObject().put("clubs", JSONArray(mine.map { pick(it, "id", "name") }))
            .put("maps", JSONObject().put("mml", mml))
        if (club == null) {
            listOf("members", "hunts", "dogs", "areas", "plans", "fences").forEach { result.put(it, JSONArray()) }
            return result.put("clubId", "").put("role", "").put("planRevision", 0)
        }
        val id = club.getString("id")
        val clubHunts = hunts.filter { it.getString("clubId") == id }
        val clubHuntIds = clubHunts.map { it.getString("id") }
        return result.put("clubId", id).put("role", role(club, me)).put("planRevision", club.getLong("planRevision"))
            .put("members", JSONArray(club.getJSONArray("members").list().map {
                JSONObject().put("id", it.getString("id")).put("name", userName(it.getString("id"))).put("role", it.getString("role"))
            }))
            .put("hunts", JSONArray(clubHunts.map {
                pick(it, "id", "name", "date", "type", "state", "leaderId", "deputyId", "areaId", "participants", "dogs", "note", "version")
            }))
            .put("dogs", JSONArray(dogs.filter { it.getString("clubId") == id }.map { pick(it, "id", "name", "ownerId", "shareHunt", "shareUntil") }))
            .put("areas", JSONArray(areas.filter { it.getString("clubId") == id }.map { pick(it, "id", "name", "geometry") }))
            .put("plans", JSONArray(plans.filter { it.getString("huntId") in clubHuntIds }))
            .put("fences", JSONArray(fences.filter { it.getString("huntId") in clubHuntIds }))
    }

    private fun sharedDogs(huntId: String) = dogs.filter { it.optString("shareHunt") == huntId && it.getLong("shareUntil") > now() / 1000 }
    private fun liveShares(huntId: String) = shares.values.filter {
        it.getString("huntId") == huntId && !it.getBoolean("ended") && it.getLong("expires") > now() / 1000
    }

    private fun live(me: String, clubId: String, huntId: String): JSONObject {
        val club = club(me, clubId)
        val hunt = if (huntId.isEmpty()) null else hunt(club, huntId)
        val shownDogs = if (hunt == null) dogs.filter { it.getString("clubId") == clubId && it.getString("ownerId") == me } else sharedDogs(huntId)
        val hunters = if (hunt == null) emptyList() else liveShares(huntId).groupBy { it.getString("userId") }.map { (user, list) ->
            JSONObject().put("id", user).put("name", userName(user))
                .put("points", JSONArray(list.flatMap { it.getJSONArray("points").list() }.sortedBy { it.getLong("measured") }))
        }
        return JSONObject().put("refreshSeconds", if (hunt?.getString("state") == "active") 5 else 60)
            .put("planRevision", club.getLong("planRevision"))
            .put("dogs", JSONArray(shownDogs.map {
                pick(it, "id", "name").put("points", JSONArray(it.getJSONArray("track").list().map { point -> pick(point, "lat", "lon", "accuracy", "measured") }))
                    .put("telemetry", JSONObject().put("battery", it.get("battery")))
            }))
            .put("hunters", JSONArray(hunters))
    }

    private fun action(me: String, body: JSONObject): JSONObject {
        val type = body.getString("type")
        val data = body.optJSONObject("data") ?: JSONObject()
        if (type == "club.add") {
            val name = data.optString("name").trim()
            if (name.isEmpty() || name.length > 120) throw ApiFailure(400, "Anna porukalle nimi (1–120 merkkiä).")
            val id = "c" + hex(8)
            clubs += JSONObject().put("id", id).put("name", name).put("planRevision", 1)
                .put("members", JSONArray().put(JSONObject().put("id", me).put("role", "admin")))
            return JSONObject().put("workspace", workspace(me, id))
        }
        val club = club(me, body.getString("clubId"))
        val myRole = role(club, me)
        val reply = JSONObject()
        fun require(allowed: Boolean) { if (!allowed) throw ApiFailure(403, "Sinulla ei ole oikeutta tähän toimintoon.") }
        fun current(hunt: JSONObject) {
            if (data.optInt("version", -1) != hunt.getInt("version")) throw ApiFailure(409, "Jahtia on muutettu välillä. Päivitä tiedot.")
        }
        fun people(hunt: JSONObject) {
            val ids = data.getJSONArray("participants").strings().toMutableSet()
            listOf(hunt.optString("leaderId"), hunt.optString("deputyId")).filter { it.isNotEmpty() }.forEach { ids += it }
            hunt.put("participants", JSONArray(ids.toList())).put("dogs", JSONArray(data.getJSONArray("dogs").strings()))
        }
        when (type) {
            "invite.create" -> {
                require(myRole == "admin")
                val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val code = (1..10).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
                club.put("invite", code).put("inviteExpires", now() / 1000 + 24 * 3600)
                reply.put("invite", code).put("inviteExpires", club.getLong("inviteExpires"))
            }
            "member.role" -> {
                require(myRole == "admin" && data.getString("id") != me)
                val role = data.getString("role")
                if (role !in roles) throw ApiFailure(400, "Tuntematon rooli.")
                val member = club.getJSONArray("members").list().firstOrNull { it.getString("id") == data.getString("id") }
                    ?: throw ApiFailure(404, "Jäsentä ei löydy.")
                member.put("role", role)
            }
            "hunt.save" -> {
                require(myRole in listOf("admin", "leader"))
                val name = data.optString("name").trim()
                if (name.isEmpty() || name.length > 120) throw ApiFailure(400, "Anna jahdille nimi (1–120 merkkiä).")
                val hunt = if (data.has("id")) hunt(club, data.getString("id")).also(::current) else
                    JSONObject().put("id", "h" + hex(8)).put("clubId", club.getString("id")).put("state", "prepared").put("version", 0)
                        .also { hunts += it }
                listOf("date", "type", "leaderId", "deputyId", "areaId", "note").forEach { hunt.put(it, data.optString(it)) }
                hunt.put("name", name)
                people(hunt)
                hunt.put("version", hunt.getInt("version") + 1)
                reply.put("savedId", hunt.getString("id"))
            }
            "hunt.participants" -> {
                val hunt = hunt(club, data.getString("id"))
                require(myRole in listOf("admin", "leader") || me == hunt.optString("leaderId") || me == hunt.optString("deputyId"))
                current(hunt)
                people(hunt)
                hunt.put("version", hunt.getInt("version") + 1)
            }
            "hunt.state" -> {
                val hunt = hunt(club, data.getString("id"))
                require(me == hunt.optString("leaderId") || me == hunt.optString("deputyId"))
                current(hunt)
                val state = data.getString("state")
                if (state !in huntStates) throw ApiFailure(400, "Tuntematon tila.")
                hunt.put("state", state).put("version", hunt.getInt("version") + 1)
                if (state == "ended") liveShares(hunt.getString("id")).forEach { it.put("ended", true) }
            }
            "dog.share" -> {
                val dog = dogs.firstOrNull { it.getString("id") == data.getString("id") && it.getString("clubId") == club.getString("id") }
                    ?: throw ApiFailure(404, "Koiraa ei löydy.")
                require(dog.getString("ownerId") == me)
                val huntId = data.optString("huntId")
                if (huntId.isEmpty()) dog.put("shareHunt", "").put("shareUntil", 0)
                else dog.put("shareHunt", hunt(club, huntId).getString("id")).put("shareUntil", now() / 1000 + 8 * 3600)
            }
            else -> throw ApiFailure(400, "Tuntematon toiminto.")
        }
        club.put("planRevision", club.getLong("planRevision") + 1)
        return reply.put("workspace", workspace(me, club.getString("id")))
    }

    private fun join(me: String, code: String): JSONObject {
        val club = clubs.firstOrNull {
            code.isNotEmpty() && it.optString("invite").equals(code, true) && it.optLong("inviteExpires") > now() / 1000
        } ?: throw ApiFailure(404, "Kutsukoodia ei löydy tai se on vanhentunut.")
        if (role(club, me) == null) club.getJSONArray("members").put(JSONObject().put("id", me).put("role", "hunter"))
        return workspace(me, club.getString("id"))
    }

    private fun audioPolicy(me: String, dogId: String, body: JSONObject): JSONObject {
        val dog = dogs.firstOrNull { it.getString("id") == dogId }?.also { club(me, it.getString("clubId")) }
            ?: throw ApiFailure(404, "Koiraa ei löydy.")
        if (dog.getString("ownerId") != me) throw ApiFailure(403, "Vain koiran omistaja voi muuttaa kuuntelulupaa.")
        val audience = body.getString("audience")
        if (audience !in listOf("owner", "hunt")) throw ApiFailure(400, "Tuntematon kuuntelijajoukko.")
        dog.put("audience", audience).put("audienceHunt", body.optString("huntId"))
        return JSONObject()
    }

    private fun share(me: String, huntId: String, body: JSONObject): JSONObject {
        val hunt = huntOfMine(me, huntId)
        if (!body.optBoolean("consent")) throw ApiFailure(400, "Sijaintijako tarvitsee suostumuksen.")
        if (hunt.getString("state") != "active" || !takesPart(hunt, me)) throw ApiFailure(409, "Jahti ei ole käynnissä tai et osallistu siihen.")
        val lease = JSONObject().put("id", hex(32)).put("huntId", huntId).put("huntName", hunt.getString("name"))
            .put("interval", body.optInt("interval", 5)).put("userId", me).put("expires", now() / 1000 + 8 * 3600)
        shares[lease.getString("id")] = JSONObject(lease.toString()).put("ended", false).put("points", JSONArray())
        return lease
    }

    private fun ownShare(me: String, id: String): JSONObject {
        val share = shares[id]?.takeIf { it.getString("userId") == me } ?: throw ApiFailure(404, "Sijaintijakoa ei löydy.")
        if (share.getBoolean("ended") || share.getLong("expires") <= now() / 1000) throw ApiFailure(409, "Sijaintijako on päättynyt.")
        return share
    }

    private fun points(me: String, id: String, body: JSONObject): JSONObject {
        val stored = ownShare(me, id).getJSONArray("points")
        val known = stored.list().map { it.getString("id") }.toMutableSet()
        val fresh = body.getJSONArray("points").list().filter { known.add(it.getString("id")) }
        fresh.forEach { stored.put(pick(it, "id", "lat", "lon", "accuracy", "measured")) }
        return JSONObject().put("received", fresh.size)
    }

    private fun stopShare(me: String, id: String): JSONObject {
        ownShare(me, id).put("ended", true)
        return JSONObject()
    }

    private fun feed(me: String, huntId: String): JSONObject {
        val hunt = huntOfMine(me, huntId)
        val rules = fences.filter { it.getString("huntId") == hunt.getString("id") && it.optBoolean("enabled") }
        val subjects = (sharedDogs(huntId).map { "Koira ${it.getString("name")}" to it.getJSONArray("track").list() } +
            liveShares(huntId).filter { it.getString("userId") != me }
                .map { userName(it.getString("userId")) to it.getJSONArray("points").list() })
            .map { (who, track) -> who to track.sortedBy { it.getLong("measured") }.zipWithNext() }
        val alerts = JSONArray()
        for (rule in rules) for ((who, steps) in subjects) {
            val geometry = rule.getJSONObject("geometry")
            val mode = rule.optString("mode", "exit")
            steps.forEach { (before, after) ->
                val was = inside(geometry, before)
                val now = inside(geometry, after)
                if (was != now && (mode == "both" || (mode == "enter") == now)) alerts.put(JSONObject()
                    .put("id", "${rule.getString("id")}-${after.getLong("measured")}-${who.hashCode()}")
                    .put("text", "$who ${if (now) "saapui alueelle" else "poistui alueelta"} ${rule.getString("name")}")
                    .put("time", after.getLong("measured")))
            }
        }
        return JSONObject().put("rules", JSONArray(rules)).put("alerts", alerts)
    }

    /** Ray casting over a Polygon's or MultiPolygon's rings: inside the outer ring and no hole. */
    private fun inside(geometry: JSONObject, point: JSONObject): Boolean {
        val x = point.getDouble("lon")
        val y = point.getDouble("lat")
        val coordinates = geometry.getJSONArray("coordinates")
        val polygons = if (geometry.getString("type") == "Polygon") listOf(coordinates) else (0 until coordinates.length()).map { coordinates.getJSONArray(it) }
        fun ring(r: JSONArray) = (0 until r.length() - 1).count { i ->
            val a = r.getJSONArray(i); val b = r.getJSONArray(i + 1)
            (a.getDouble(1) > y) != (b.getDouble(1) > y) &&
                x < (b.getDouble(0) - a.getDouble(0)) * (y - a.getDouble(1)) / (b.getDouble(1) - a.getDouble(1)) + a.getDouble(0)
        } % 2 == 1
        return polygons.any { polygon -> ring(polygon.getJSONArray(0)) && (1 until polygon.length()).none { ring(polygon.getJSONArray(it)) } }
    }

    /** A 256 px PNG tile: the layer's colour, shaded by z/x/y, with a darker edge. */
    private fun tile(layer: String, z: Int, x: Int, y: Int): Tile {
        val colours = mapOf("outdoor" to intArrayOf(222, 230, 200, 255), "vector" to intArrayOf(240, 236, 220, 255),
            "orthophoto" to intArrayOf(70, 100, 60, 255), "hunting" to intArrayOf(230, 210, 170, 255), "hillshade" to intArrayOf(60, 60, 60, 70))
        val colour = colours[layer] ?: throw ApiFailure(404, "Tuntematon karttataso.")
        if (layer in listOf("vector", "orthophoto") && !mml) throw ApiFailure(403, "MML-avainta ei ole asetettu.")
        if (z !in 0..20 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) throw ApiFailure(404, "Ruutu on kartan ulkopuolella.")
        val shade = if ((x + y) % 2 == 0) 0 else 12 + z % 4 * 4
        val rows = ByteArrayOutputStream()
        for (row in 0 until 256) {
            rows.write(0)
            for (column in 0 until 256) {
                val edge = if (row == 0 || column == 0) 40 else 0
                for (channel in 0 until 3) rows.write((colour[channel] - shade - edge).coerceIn(0, 255))
                rows.write(colour[3])
            }
        }
        val png = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            png.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(type.toByteArray()); png.write(data)
            png.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        png.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(256).putInt(256).put(8).put(6).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(rows.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return Tile("image/png", png.toByteArray())
    }
}

fun JSONArray.list(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun pick(source: JSONObject, vararg keys: String) = JSONObject().also { copy -> keys.forEach { if (source.has(it)) copy.put(it, source.get(it)) } }
