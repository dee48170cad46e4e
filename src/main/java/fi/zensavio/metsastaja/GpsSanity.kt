/*
 * Decides, fix by fix, whether a new GPS fix extends a track. evaluate drops invalid or
 * non-advancing fixes. It accepts a fix whose jump from the last history fix fits a speed bound
 * taken from recent history and reported speeds; otherwise it returns the fix as pending. The
 * caller must append accepted fixes to history and pass the returned pending into the next call,
 * where it is released only if the next fix confirms the move.
 */
package fi.zensavio.metsastaja

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * On-device plausibility gate for GPS fixes. Implausible jumps are held as
 * pending until a following fix confirms them; it never invents a coordinate.
 */
object GpsSanity {
  data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val time: Long,
    val elapsedNanos: Long = 0,
    val altitude: Double? = null,
    val speed: Double? = null,
    val speedAccuracy: Double? = null
  )
  data class Result(
    val accepted: List<Fix>,
    val pending: Fix?,
    val stationary: Boolean = false
  )

  fun valid(point: Fix): Boolean = point.lat.isFinite() && point.lat in -85.0..85.0 &&
    point.lon.isFinite() && point.lon in -180.0..180.0 && point.accuracy.isFinite() &&
    point.accuracy in 0.0..100.0 && point.time > 0 && point.elapsedNanos >= 0

  /**
   * Uses the monotonic elapsedNanos clock when both fixes carry it, else wall-clock milliseconds.
   * The result may be zero or negative, which callers treat as no progress.
   */
  private fun seconds(a: Fix, b: Fix): Double = if (a.elapsedNanos > 0 && b.elapsedNanos > 0) {
    (b.elapsedNanos - a.elapsedNanos) / 1_000_000_000.0
  } else {
    (b.time - a.time) / 1000.0
  }

  /**
   * Haversine distance in metres. h is clamped so rounding cannot push asin outside its domain.
   */
  private fun distance(a: Fix, b: Fix): Double {
    val lat1 = Math.toRadians(a.lat)
    val lat2 = Math.toRadians(b.lat)
    val h = sin((lat2 - lat1) / 2).pow(2) +
      cos(lat1) * cos(lat2) * sin(Math.toRadians(b.lon - a.lon) / 2).pow(2)
    return 2 * 6_371_008.8 * asin(sqrt(h.coerceIn(0.0, 1.0)))
  }

  /**
   * Example: accuracies 3 and 4 give 2·5 = 10 m, which equals the 10 m floor.
   */
  private fun uncertainty(a: Fix, b: Fix): Double = max(10.0, 2 * hypot(a.accuracy, b.accuracy))

  /**
   * A speed counts only if its own reported accuracy is within 2 m/s. Otherwise the result is
   * null.
   */
  private fun reliableSpeed(point: Fix): Double? = point.speed?.takeIf {
    it.isFinite() && it in 0.0..100.0 && point.speedAccuracy?.isFinite() == true &&
      point.speedAccuracy in 0.0..2.0
  }

  /** A short gap with reliable speeds on both fixes caps the allowed speed
   * at the faster of the two plus six m/s. */
  private fun plausible(a: Fix, b: Fix): Boolean {
    val gap = seconds(a, b)
    if (gap <= 0) return false
    val from = reliableSpeed(a)
    val to = reliableSpeed(b)
    // Example: speeds 5 and 8 within 10 s allow max(12, 14) = 14 m/s. Missing either speed leaves
    // the cap at 100 m/s.
    val maxSpeed = if (gap <= 10 && from != null && to != null) {
      min(100.0, max(12.0, max(from, to) + 6.0))
    } else 100.0
    return distance(a, b) <= maxSpeed * gap + uncertainty(a, b)
  }

  /**
   * Takes the median of past segment speeds, each shrunk by its uncertainty and skipping gaps over
   * 120 s. The bound is the larger of 3·median+2 and GPS speed+4, floored at 8 m/s under three
   * fixes (4 after) and capped at 100.
   */
  private fun expectedSpeed(history: List<Fix>, next: Fix): Double {
    val observed = history.zipWithNext().mapNotNull { (a, b) ->
      val gap = seconds(a, b)
      if (gap > 0 && gap <= 120) max(0.0, distance(a, b) - uncertainty(a, b)) / gap else null
    }.sorted()
    // For an even count this takes the upper median. With no qualifying segment the median is 0.
    val median = observed.getOrElse(observed.size / 2) { 0.0 }
    val gps = listOfNotNull(reliableSpeed(history.last()), reliableSpeed(next)).maxOrNull() ?: 0.0
    return min(100.0, max(if (history.size < 3) 8.0 else 4.0, max(median * 3.0 + 2.0, gps + 4.0)))
  }

  private fun ordinary(history: List<Fix>, next: Fix): Boolean {
    val last = history.last()
    val gap = seconds(last, next)
    if (!plausible(last, next)) return false
    // After more than 120 s, only the coarse plausible check applies.
    return gap > 120 || distance(last, next) <= expectedSpeed(history, next) * gap +
      uncertainty(last, next)
  }

  private fun confirmed(a: Fix, b: Fix, c: Fix): Boolean {
    if (!plausible(a, b) || !plausible(b, c)) return false
    val ab = distance(a, b)
    val bc = distance(b, c)
    val ac = distance(a, c)
    if (ab <= uncertainty(a, b) || bc <= uncertainty(b, c)) return false
    // By the law of cosines this is minus the cosine of the angle at b. Below -0.35, c turns back
    // sharply toward a.
    val cosine = (ac * ac - ab * ab - bc * bc) / (2 * ab * bc)
    if (cosine < -0.35) return false
    val abSpeed = ab / seconds(a, b)
    val bcSpeed = bc / seconds(b, c)
    // Leg speeds must agree within three times plus 2 m/s.
    return max(abSpeed, bcSpeed) <= min(abSpeed, bcSpeed) * 3 + 2
  }

  private fun nearlyStopped(point: Fix): Boolean {
    // Reported speed plus its accuracy must be at most 0.8 m/s. A missing speed accuracy means not
    // stopped.
    val lowerBound = reliableSpeed(point)?.plus(point.speedAccuracy ?: return false)
    return lowerBound != null && lowerBound <= 0.8
  }

  /**
   * Flags drift of 2 m up to the combined accuracy between two near-stopped fixes within 12 s. The
   * last fix must be at or after stillSince on the elapsedNanos clock.
   */
  private fun stationaryDrift(last: Fix, next: Fix, stillSince: Long, seconds: Double): Boolean {
    if (stillSince <= 0 || last.elapsedNanos < stillSince || seconds > 12) return false
    if (!nearlyStopped(last) || !nearlyStopped(next)) return false
    val drift = distance(last, next)
    val allowance = hypot(last.accuracy, next.accuracy)
    return drift in 2.0..allowance
  }

  fun evaluate(
    history: List<Fix>,
    pending: Fix?,
    next: Fix,
    stillSince: Long = 0
  ): Result {
    // An invalid fix leaves any pending fix untouched.
    if (!valid(next)) return Result(emptyList(), pending)
    // The first fix of an empty history is accepted without checks.
    val last = history.lastOrNull() ?: return Result(listOf(next), null)
    val gap = seconds(last, next)
    // A fix that does not advance past the last or the pending fix is dropped, and pending is
    // kept.
    if (gap <= 0 || pending != null && seconds(pending, next) <= 0) {
      return Result(emptyList(), pending)
    }
    if (ordinary(history, next)) {
      return Result(listOf(next), null, stationaryDrift(last, next, stillSince, gap))
    }
    if (pending != null && confirmed(last, pending, next)) {
      return Result(listOf(pending, next), null)
    }
    // An unconfirmed jump replaces any earlier pending fix.
    return Result(emptyList(), next)
  }
}
