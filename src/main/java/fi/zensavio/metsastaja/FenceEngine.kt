/*
 * Turns timestamped position fixes into debounced "enter" or "exit" events for JSON geofence rules
 * with Polygon or multi-polygon coordinates. accept screens each fix, then tests whether it lies
 * inside the area and how far it is from the nearest edge. It keeps per-rule State keyed by rule
 * id, and a side change is confirmed only after it lasts the dwell time.
 */
package fi.zensavio.metsastaja

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class FenceEngine {
    /**
     * Times are in ms: stable is the confirmed side, candidate the pending side begun at since,
     * last the newest accepted fix and event the last emitted event.
     */
    private data class State(
        var version: String,
        var stable: Boolean? = null,
        var candidate: Boolean? = null,
        var since: Long = 0,
        var last: Long = 0,
        var event: Long = 0
    )

    private val states = mutableMapOf<String, State>()

    // Ray casting point-in-ring test on [lon, lat] coordinate pairs.
    private fun ringInside(r: JSONArray, x: Double, y: Double): Boolean {
        var inside = false
        /**
         * Edges join point i to i+1, so a ring must repeat its first point at the end to cover its
         * closing edge.
         */
        for (i in 0 until r.length() - 1) {
            val a = r.getJSONArray(i)
            val b = r.getJSONArray(i + 1)
            val ay = a.getDouble(1)
            val by = b.getDouble(1)
            if ((ay > y) != (by > y) &&
                x < (b.getDouble(0) - a.getDouble(0)) * (y - ay) / (by - ay) + a.getDouble(0)
            ) {
                inside = !inside
            }
        }
        return inside
    }

    fun accept(rule: JSONObject, lon: Double, lat: Double, accuracy: Double, measured: Long, now: Long): String? {
        if (!lon.isFinite() || !lat.isFinite() || !accuracy.isFinite()) return null
        // Measurement must be at most 10 s in the future and 30 s in the past.
        if (measured > now + 10_000 || now - measured > 30_000 || !rule.optBoolean("enabled")) return null
        val id = rule.getString("id")
        val version = rule.optInt("version").toString() + ":" + rule.optInt("areaVersion")
        val state = states.getOrPut(id) { State(version) }
        // A changed version or areaVersion discards all state and reruns the fix against a fresh
        // one.
        if (state.version != version) {
            states[id] = State(version)
            return accept(rule, lon, lat, accuracy, measured, now)
        }
        if (measured <= state.last) return null
        // With dwellSeconds 10 the limit is max(120 s, 20 s) = 120 s, so a longer silence between
        // fixes drops the pending change.
        if (measured - state.last > max(120_000L, rule.optInt("dwellSeconds", 10) * 2000L)) {
            state.candidate = null
            state.since = 0
        }
        state.last = measured
        // Accuracy is in meters; fixes outside 0..60 m are ignored.
        if (accuracy !in 0.0..60.0) {
            state.candidate = null
            state.since = 0
            return null
        }

        val geometry = rule.getJSONObject("geometry")
        val coordinates = geometry.getJSONArray("coordinates")
        val polygons = if (geometry.getString("type") == "Polygon") listOf(coordinates)
            else (0 until coordinates.length()).map { coordinates.getJSONArray(it) }
        val meters = 111_320.0
        // At latitude 60, a degree of longitude is about 0.5 × 111,320 ≈ 55,660 m, while a degree
        // of latitude stays 111,320 m.
        val scale = cos(Math.toRadians(lat)) * meters
        var nearest = Double.POSITIVE_INFINITY
        var inside = false

        for (polygon in polygons) {
            val outer = polygon.getJSONArray(0)
            if (ringInside(outer, lon, lat) &&
                (1 until polygon.length()).none { ringInside(polygon.getJSONArray(it), lon, lat) }
            ) inside = true

            for (r in 0 until polygon.length()) {
                val ring = polygon.getJSONArray(r)
                for (i in 0 until ring.length() - 1) {
                    val a = ring.getJSONArray(i)
                    val b = ring.getJSONArray(i + 1)
                    val px = (a.getDouble(0) - lon) * scale
                    val py = (a.getDouble(1) - lat) * meters
                    val vx = (b.getDouble(0) - a.getDouble(0)) * scale
                    val vy = (b.getDouble(1) - a.getDouble(1)) * meters
                    val len = vx * vx + vy * vy
                    // t projects the fix onto the edge and is clamped to 0..1, so the distance is
                    // measured to the segment itself.
                    val t = if (len == 0.0) 0.0 else (-(px * vx + py * vy) / len).coerceIn(0.0, 1.0)
                    nearest = min(nearest, hypot(px + vx * t, py + vy * t))
                }
            }
        }

        // With bufferMeters 25 and accuracy 10, any fix within 35 m of an edge is treated as
        // ambiguous and cancels the pending change.
        if (nearest <= rule.optInt("bufferMeters", 25) + accuracy) {
            state.candidate = null
            state.since = 0
            return null
        }

        val mode = rule.optString("mode", "exit")
        // In "both" mode the first clear fix only records the side. In other modes stable stays
        // null, so the first confirmed side can itself emit an event.
        if (state.stable == null && mode == "both") {
            state.stable = inside
            return null
        }
        if (state.stable == inside) {
            state.candidate = null
            state.since = 0
            return null
        }
        if (state.candidate != inside) {
            state.candidate = inside
            state.since = measured
            return null
        }
        // The pending side must persist for dwellSeconds (default 10) from its first fix.
        if (measured - state.since < rule.optInt("dwellSeconds", 10) * 1000L) return null

        state.stable = inside
        state.candidate = null
        state.since = 0
        val wanted = (mode == "both") || (mode == "exit" && !inside) || (mode == "enter" && inside)
        // Within 30 s of the previous event the new side is still confirmed, but no event is
        // returned.
        if (!wanted || measured - state.event < 30_000) return null
        state.event = measured
        return if (inside) "enter" else "exit"
    }
}
