/*
 * Keeps one timeline-based tint that every attached level shares, and ticks it about 15 times a
 * second through an injected Scheduler. attach adds a Target and queues the first tick; each tick
 * re-queues itself for as long as targets remain, so scheduled makes sure only one tick is queued
 * at a time. On each tick the clock reads every target's screen position into one shared buffer
 * and compares it with the last position. It re-samples colorAt only when nothing has moved, then
 * notifies every target. When animations are turned off, it switches once to STILL_COLOR and keeps
 * polling.
 */
package cn.vallanor.app

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer

import java.util.HashMap
import java.util.LinkedHashSet
import java.util.function.BooleanSupplier

/**
 * One shared clock that drives every attached level so their gradients stay aligned.
 *
 * All levels read the same [colorAt] sample of one monotonic timeline, and ticks are
 * delivered at ~15fps (every [FRAME_MS]). While any target moves on screen the tint is
 * held, and it resumes sampling once every target is still.
 */
class LevelGradientClock(
  private val scheduler: Scheduler,
  /** Reads the system animator setting live — the user may toggle it at runtime. */
  private val animationsEnabled: BooleanSupplier,
) {

  /** Schedules [tick] to run once, on the interface's frame clock. */
  fun interface Scheduler {
    /**
     * Must run tick later rather than inline; ensureScheduled sets scheduled before calling it, so
     * a synchronous call would recurse for as long as targets remain.
     */
    fun schedule(tick: Runnable)
  }

  /** One level driven by the clock. */
  interface Target {
    /** Current on-screen top-left of the view that is tinted. */
    fun locationOnScreen(out: IntArray)

    /** Called when the rendered tint changes. */
    fun onGradientTick()
  }

  /** Whether the clock is holding [STILL_COLOR] because animation is off. */
  private var still = !animationsEnabled.asBoolean

  /** Current tint. Equals `colorAt(now())` while animating, [STILL_COLOR] when not. */
  private var current: Int = if (still) STILL_COLOR else colorAt(now())

  /**
   * Returns the tint from the last sample. It does not compute a fresh color, so it only changes
   * on attach or on a tick.
   */
  fun color(): Int = current

  /**
   * Insertion-ordered, so targets are notified in the order they attached. A duplicate attach is
   * ignored.
   */
  private val targets = LinkedHashSet<Target>()
  /**
   * True from ensureScheduled until the queued tick starts running.
   */
  private var scheduled = false

  /** Each target's last reported position, folded into one long (x in the high 32 bits). */
  private val lastPositions = HashMap<Target, Long>()
  /**
   * Reused by every locationOnScreen call to avoid allocating on each frame. Only one target's
   * position is held at a time.
   */
  private val location = IntArray(2)

  fun attach(target: Target) {
    if (!targets.add(target)) return
    // The first target after an idle spell re-samples the tint.
    if (targets.size == 1) {
      still = !animationsEnabled.asBoolean
      current = if (still) STILL_COLOR else colorAt(now())
    }
    // Does nothing if a tick is already queued, so attaching several targets still queues one
    // tick.
    ensureScheduled()
  }

  /**
   * Does not cancel the queued tick. If the last target leaves, the next tick finds the set empty
   * and stops.
   */
  fun detach(target: Target) {
    targets.remove(target)
    lastPositions.remove(target)
  }

  /** Whether a tick is queued on the frame clock. */
  fun running(): Boolean = scheduled

  private fun ensureScheduled() {
    if (scheduled || targets.isEmpty()) return
    scheduled = true
    scheduler.schedule { tick() }
  }

  private fun tick() {
    // Cleared first, so the ensureScheduled calls below can queue the next tick.
    scheduled = false
    if (targets.isEmpty()) {
      // Nobody to drive: stop ticking and forget the positions.
      lastPositions.clear()
      return
    }
    // Re-read every frame: the user can toggle animations at runtime, and a test can too.
    if (!animationsEnabled.asBoolean) {
      // Freeze at one valid tint and tell the targets once.
      if (!still) {
        still = true
        current = STILL_COLOR
        targets.toList().forEach { it.onGradientTick() }
      }
      lastPositions.clear()
      // Keep polling so ticking resumes once animations are back on.
      ensureScheduled()
      return
    }
    still = false
    var moved = false
    for (target in targets) {
      target.locationOnScreen(location)
      // The y value is masked so that a negative y does not sign-extend over x. For example, (3,
      // -1) packs to 0x00000003_FFFFFFFF.
      val packed = (location[0].toLong() shl 32) or (location[1].toLong() and 0xFFFFFFFFL)
      // `put` returns null the first time a target is seen, so joining never counts as a move.
      val previous = lastPositions.put(target, packed)
      if (previous != null && previous != packed) moved = true
    }
    if (!moved) {
      // Hold the tint while any target is moving on screen; snapshot the targets since a
      // callback may attach or detach.
      current = colorAt(now())
      targets.toList().forEach { it.onGradientTick() }
    }
    ensureScheduled()
  }

  /** Fixed clock time set by tests; null uses the system clock. */
  private var testNow: Long? = null

  private fun now(): Long = testNow ?: SystemClock.uptimeMillis()

  fun setNowForTest(value: Long) {
    testNow = value
  }

  companion object {
    /** One full hue sweep. */
    private const val PERIOD_MS = 4_000L

    /** Delay between ticks, so ~15 ticks a second. */
    const val FRAME_MS: Long = 66L

    /**
     * Sweep timestamps and the RGB color at each one. The last color matches the first
     * (`#A7DCFE`), so the sweep loops.
     */
    private val STOPS = longArrayOf(0, 1_350, 2_600, PERIOD_MS)
    private val STOP_COLORS = arrayOf(
      intArrayOf(167, 220, 254),
      intArrayOf(247, 161, 233),
      intArrayOf(190, 154, 248),
      intArrayOf(167, 220, 254),
    )

    /**
     * The level headings' color when system animations are off. One valid tint at rest,
     * pinned to the sweep's opening color (`#A7DCFE`).
     */
    @JvmField
    val STILL_COLOR: Int = Color.rgb(167, 220, 254)

    /**
     * The color of the shared sweep at [now]. Every level calls this with the same timestamp.
     */
    @JvmStatic
    fun colorAt(now: Long): Int {
      // The loop stops at the second-to-last stop, so STOPS[i + 1] always exists. Example: now
      // 5000 gives phase 1000, which is below 1350, so i is 0 and fraction is 1000/1350 ≈ 0.741.
      // That yields rgb(226, 176, 238).
      val phase = now % PERIOD_MS
      var i = 0
      while (i < STOPS.size - 2 && phase >= STOPS[i + 1]) i++
      val fraction = (phase - STOPS[i]).toFloat() / (STOPS[i + 1] - STOPS[i])
      val a = STOP_COLORS[i]
      val b = STOP_COLORS[i + 1]
      return Color.rgb(
        (a[0] + (b[0] - a[0]) * fraction).toInt(),
        (a[1] + (b[1] - a[1]) * fraction).toInt(),
        (a[2] + (b[2] - a[2]) * fraction).toInt(),
      )
    }

    /**
     * The production clock, shared by every level. Each tick is delayed [FRAME_MS] on the
     * main thread and then run on the next frame.
     */
    val shared: LevelGradientClock by lazy {
      // Created lazily on first use; the clock's state is not synchronized, so ticks run on the
      // main looper.
      val handler = Handler(Looper.getMainLooper())
      LevelGradientClock(
        {
          handler.postDelayed(
            { Choreographer.getInstance().postFrameCallback { _ -> it.run() } },
            FRAME_MS,
          )
        },
        { ValueAnimator.areAnimatorsEnabled() },
      )
    }
  }
}
