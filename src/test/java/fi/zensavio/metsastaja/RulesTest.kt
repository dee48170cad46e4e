/*
 * Unit-checks three rule components without any UI: GpsSanity's jump filter, LocationQueue's
 * per-lease point store and FenceEngine's dwell-based area alerts. Every fix has the same
 * longitude and a 5 m accuracy, so each result depends only on latitude and time. Fixes are fed in
 * time order. JUnit creates a new instance for each test, so each test gets its own FenceEngine
 * and no engine state leaks between tests.
 */
package fi.zensavio.metsastaja

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that sharing and area alerts rest on: GpsSanity, LocationQueue and FenceEngine. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Seconds become milliseconds, so gps(62.61, 1005) is measured at 1 005 000 ms.
     */
    private fun gps(lat: Double, seconds: Long) = GpsSanity.Fix(lat, 25.73, 5.0, seconds * 1000)
    /**
     * A steady baseline of about 0.00001° latitude, roughly 1 m, every 5 s. It is passed as the
     * recent history to GpsSanity.evaluate.
     */
    private val walk = listOf(gps(62.61, 1000), gps(62.61001, 1005), gps(62.61002, 1010))

    @Test
    fun gpsJumpHeldPendingThenConfirmedOrReplaced() {
        // This fix is 0.0017° north of the last walk fix, about 190 m in 5 s, far larger than the
        // walk steps. Nothing is accepted and the fix is returned as pending.
        val jump = gps(62.6118, 1015)
        val held = GpsSanity.evaluate(walk, null, jump)
        assertEquals(emptyList<GpsSanity.Fix>(), held.accepted)
        assertEquals(jump, held.pending)
        // Going on the same way at the same speed confirms the jump.
        val onward = gps(62.6136, 1020)
        // onward keeps the same heading and pace, 0.0018° in 5 s. With jump pending, both fixes
        // are accepted together in time order.
        assertEquals(listOf(jump, onward), GpsSanity.evaluate(walk, jump, onward).accepted)
        // A jump back the other way is held in its place.
        val back = gps(62.6073, 1020)
        // back lies south of the walk, opposite to the jump. The result again accepts nothing, and
        // back replaces jump as the pending fix.
        assertEquals(GpsSanity.Result(emptyList(), back), GpsSanity.evaluate(walk, jump, back))
    }

    @Test
    fun gpsStaleFixDroppedAndPendingKept() {
        val jump = gps(62.6118, 1015)
        // 1009 s is older than the last walk fix at 1010 s. The fix is dropped and the pending
        // jump is kept.
        assertEquals(GpsSanity.Result(emptyList(), jump), GpsSanity.evaluate(walk, jump, gps(62.61003, 1009)))
        // A fix with the same time as the pending jump (1015 s) is dropped in the same way.
        assertEquals(GpsSanity.Result(emptyList(), jump), GpsSanity.evaluate(walk, jump, gps(62.61003, 1015)))
    }

    @Test
    fun locationQueuePendingNewestFirstAcknowledgeAndCount() {
        // The lease id is 32 hex characters. A path-like id, as checked at the end, fails with
        // IllegalArgumentException.
        val queue = LocationQueue(RuntimeEnvironment.getApplication(), "0123456789abcdef0123456789abcdef")
        // Points are saved out of order (1, 3, 2 s), so the next check proves that pending() sorts
        // newest first.
        listOf(1L, 3L, 2L).forEach { queue.save(gps(62.61, it)) }
        val pending = queue.pending()
        assertEquals(listOf(3000L, 2000L, 1000L), (0 until 3).map { pending.getJSONObject(it).getLong("measured") })
        // Acknowledges the 3000 and 2000 ms points. Afterwards count(true) counts only the
        // unacknowledged 1000 ms point, count() still counts all three, and latest() still returns
        // the acknowledged 3000 ms point.
        queue.acknowledge(JSONArray().put(pending.getJSONObject(0).getString("id")).put(pending.getJSONObject(1).getString("id")))
        assertEquals(1L, queue.count(true))
        assertEquals(3L, queue.count())
        assertEquals(1000L, queue.pending().getJSONObject(0).getLong("measured"))
        assertEquals(3000L, queue.latest()!!.getLong("measured"))
        assertEquals(IllegalArgumentException::class.java,
            runCatching { LocationQueue(RuntimeEnvironment.getApplication(), "../other") }.exceptionOrNull()!!.javaClass)
    }

    private val engine = FenceEngine()
    /**
     * A rectangle from 25.70 to 25.76 E and 62.60 to 62.63 N, with a 25 m buffer and 10 s dwell.
     * The id is always f1, so only version tells one rule from another.
     */
    private fun rule(mode: String, version: Int = 1) = JSONObject().put("id", "f1").put("mode", mode).put("enabled", true)
        .put("bufferMeters", 25).put("dwellSeconds", 10).put("version", version).put("areaVersion", 1)
        .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray("[[[25.70,62.60],[25.76,62.60],[25.76,62.63],[25.70,62.63],[25.70,62.60]]]")))
    /**
     * Passes the same millisecond time for both time arguments. null means no alert; otherwise the
     * result is the mode that fired.
     */
    private fun at(rule: JSONObject, lat: Double, seconds: Long) = engine.accept(rule, 25.73, lat, 5.0, seconds * 1000, seconds * 1000)
    private val inside = 62.615
    private val outside = 62.64
    /**
     * 0.0002° (about 22 m) past the 62.63 edge, so the point is outside but within the 25 m
     * buffer.
     */
    private val nearEdge = 62.6302

    /**
     * Two inside fixes 11 s apart exceed the 10 s dwell. The engine settles on inside without
     * alerting.
     */
    private fun settleInside(rule: JSONObject) {
        assertNull(at(rule, inside, 1000))
        assertNull(at(rule, inside, 1011))
    }

    @Test
    fun fenceExitNeedsDwellAndBufferRestartsIt() {
        val exit = rule("exit")
        settleInside(exit)
        assertNull(at(exit, outside, 1020))
        assertNull(at(exit, nearEdge, 1026))
        assertNull(at(exit, outside, 1032))
        assertNull(at(exit, outside, 1040))
        // Trace: outside at 1020 starts the dwell, and the buffer fix at 1026 resets it. Outside
        // again from 1032 reaches 10 s only at 1043, since 1040 is just 8 s.
        assertEquals("exit", at(exit, outside, 1043))
    }

    @Test
    fun fenceBothModeFirstClearFixIsBaselineThenEnter() {
        val both = rule("both")
        // In both mode the first clear fix only sets the outside baseline. Inside at 1005 starts
        // the dwell, and 1016 (11 s later) reports enter.
        assertNull(at(both, outside, 1000))
        assertNull(at(both, inside, 1005))
        assertEquals("enter", at(both, inside, 1016))
    }

    @Test
    fun fenceNewVersionStartsOver() {
        settleInside(rule("both"))
        val changed = rule("both", version = 2)
        // Version 2 discards the settled inside state. This fix becomes a new outside baseline, so
        // no exit follows.
        assertNull(at(changed, outside, 1020))
        assertNull(at(changed, outside, 1031))
    }

    @Test
    fun fenceLongGapDiscardsPendingChange() {
        val exit = rule("exit")
        settleInside(exit)
        assertNull(at(exit, outside, 1020))
        // 201 s after the pending exit began, that change is discarded and this fix starts a new
        // dwell, which completes at 1232.
        assertNull(at(exit, outside, 1221))
        assertEquals("exit", at(exit, outside, 1232))
    }
}
