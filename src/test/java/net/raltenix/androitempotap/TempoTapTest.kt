package net.raltenix.androitempotap

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TempoTapTest {

    private val bpms = ArrayList<Float>()
    /**
     * Collects every BPM the listener reports, in order.
     */
    private val tempoTap = TempoTap().apply { setOnBpmListener { bpms.add(it) } }

    private fun tapAfter(millis: Long) {
        // This moves the shadow system clock forward, so the test never really waits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        tempoTap.tap()
    }

    @Test
    fun averagesTheLastFourIntervals() {
        // The first tap gives no tempo. 60000 / 500 ms = 120 BPM.
        tapAfter(0)
        tapAfter(500)
        tapAfter(600)
        repeat(4) { tapAfter(500) }
        // BPM of the mean interval; once the 600 ms one is fifth from last it no longer counts.
        assertEquals(listOf(120f, 60000f * 2 / 1100, 60000f * 3 / 1600, 60000f * 4 / 2100, 60000f * 4 / 2100, 120f), bpms)
    }

    @Test
    fun aLongPauseStartsAnewCount() {
        tapAfter(0)
        tapAfter(400)
        // A 3500 ms gap resets the count, but a 1000 ms gap does not. 60000 / 400 = 150, and 60000
        // / 1000 = 60.
        tapAfter(3500)
        tapAfter(1000)
        // The tap after the pause gives no tempo; the next one counts from it alone.
        assertEquals(listOf(150f, 60f), bpms)
    }
}
