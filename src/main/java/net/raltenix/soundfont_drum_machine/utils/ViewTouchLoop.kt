/*
 * Turns a view into an auto-repeat button. A tap calls the listener once. Holding the view calls
 * it again every DELAY milliseconds until the finger lifts or the gesture is cancelled. The
 * long-click listener starts the loop, and the touch listener clears the shared running flag. Each
 * runnable schedules the next one while the flag stays set.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class ViewTouchLoop(
    button: View?,
    val callback: Listener
) {
    interface Listener {
        fun onLoop()
    }

    private var running = false

    init {
        button?.setOnClickListener { callback.onLoop() }
        button?.setOnLongClickListener {
            running = true
            repeatUpdateHandler.post(RptUpdater())
            // Leaving the long press unconsumed lets the framework still deliver the click on
            // release, which adds one more call.
            return@setOnLongClickListener false
        }
        button?.setOnTouchListener OnTouchListener@{ v, event ->
            if ((event.action == MotionEvent.ACTION_UP ||
                    event.action == MotionEvent.ACTION_CANCEL) && running) {
                running = false
            }
            // Returning false keeps the view's own click and long-click handling working.
            return@OnTouchListener false
        }
    }

    private inner class RptUpdater : Runnable {
        override fun run() {
            if (running) {
                callback.onLoop()
                repeatUpdateHandler.postDelayed(RptUpdater(), DELAY)
            }
        }
    }

    /**
     * Declared after init, which works because init uses it only inside listeners that run after
     * construction. The no-argument Handler posts to the looper of the thread that created it.
     */
    private val repeatUpdateHandler = Handler()

    companion object {
        // Shared by every instance, so changing it alters the repeat rate of all loops.
        var DELAY: Long = 50
    }
}
