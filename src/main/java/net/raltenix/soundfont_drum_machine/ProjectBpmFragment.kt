/*
 * Lets the user change the project tempo in four ways: single taps or held presses on the minus
 * and plus buttons, a tap-tempo button, and a seek bar, each of which passes the new value to
 * setBpm on the activity's midiProject. Views are looked up in onCreateView, and onResume then
 * attaches the listeners and shows the current tempo, so the controls do nothing before the
 * fragment first resumes. A held button sets an auto-repeat flag and starts a chain of RptUpdater
 * runnables that steps the tempo every BPM_BUTTON_DELAY milliseconds until a release clears the
 * flag.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.androitempotap.TempoTap
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ProjectBpmFragment : Fragment() {
    private var rootView: View? = null
    private var mActivity: MainActivity? = null

    private var minusImageButton: ImageButton? = null
    private var plusImageButton: ImageButton? = null
    private var tapButton: Button? = null
    private var projectBpmSeekBar: SeekBar? = null
    private var bpmTextView: TextView? = null

    /**
     * While true, the queued RptUpdater keeps stepping the tempo up (mAutoIncrement) or down
     * (mAutoDecrement); a long click sets it and a release or cancel clears it.
     */
    private var mAutoIncrement = false
    private var mAutoDecrement = false
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private val repeatUpdateHandler: Handler = Handler()
    private var tempoTap: TempoTap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        tempoTap = TempoTap()
        // Tempos under 10 from the tap detector are dropped, so the project keeps its previous
        // value.
        tempoTap!!.setOnBpmListener { bpm ->
            if (bpm >= 10f) {
                mActivity?.midiProject?.setBpm(bpm)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_project_bpm, container, false)
        minusImageButton = rootView?.findViewById(R.id.minusImageButton)
        plusImageButton = rootView?.findViewById(R.id.plusImageButton)
        tapButton = rootView?.findViewById(R.id.tapButton)
        projectBpmSeekBar = rootView?.findViewById(R.id.projectBpmSeekBar)
        bpmTextView = rootView?.findViewById(R.id.bpmTextView)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.bpm), null)
        initInputs()
    }

    private fun initInputs() {
        minusImageButton?.setOnClickListener(View.OnClickListener { decrementBpm() })
        // Returning false leaves the event unconsumed; the touch listener below is what ends the
        // repeat.
        minusImageButton?.setOnLongClickListener(View.OnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        })
        // Clearing the flag on release or cancel makes the next RptUpdater run do nothing and post
        // no successor, which stops the chain.
        minusImageButton?.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action === MotionEvent.ACTION_UP || event.action === MotionEvent.ACTION_CANCEL) {
                if (mAutoDecrement) {
                    mAutoDecrement = false
                }
            }
            false
        })
        plusImageButton?.setOnClickListener(View.OnClickListener { incrementBpm() })
        plusImageButton?.setOnLongClickListener(View.OnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        })

        plusImageButton?.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action === MotionEvent.ACTION_UP || event.action === MotionEvent.ACTION_CANCEL) {
                if (mAutoIncrement) {
                    mAutoIncrement = false
                }
            }
            false
        })

        tapButton?.setOnClickListener(View.OnClickListener { v ->
            tempoTap?.tap()
        })


        projectBpmSeekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user change the tempo, and each one bumps
                // seekBarUserActionCount so refreshBpmSeekBar can tell pending user moves apart
                // from other changes.
                if(fromUser){
                    seekBarUserActionCount++
                    mActivity?.midiProject?.setBpm(progress.toFloat())
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        // Shows the current tempo at once; with no project the text is cleared and the seek bar
        // goes to 0.
        refreshBpmViews(mActivity?.midiProject?.bpm)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Each run takes one step and posts a fresh instance, so the chain lasts while a flag stays
     * set; at 50 ms that is about 20 steps per second, plus the time each step takes.
     */
    private inner class RptUpdater : Runnable {
        override fun run() {
            if (mAutoIncrement) {
                incrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), BPM_BUTTON_DELAY)
            } else if (mAutoDecrement) {
                decrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), BPM_BUTTON_DELAY)
            }
        }
    }

    /**
     * Truncates toward zero, so 119.9 shows as 119.
     */
    fun refreshBpmViews(bpm: Float?) {
        refreshBpmViews(bpm?.toInt())
    }

    fun refreshBpmViews(bpm: Int?) {
        refreshBpmTextView(bpm)
        refreshTapButton(bpm)
        refreshBpmSeekBar(bpm)
    }

    private fun refreshBpmTextView(bpm: Int?) {
        refreshBpmTextView(bpm?.toString())
    }

    private fun refreshBpmTextView(text: String?) {
        bpmTextView?.text = text;
    }

    private fun refreshTapButton(bpm: Int?) {
        tapButton?.setContentDescription(getString(R.string.bpm_with_value, bpm))
    }

    /**
     * Counts user seek bar moves not yet matched by a refresh.
     */
    var seekBarUserActionCount = 0;

    private fun refreshBpmSeekBar(bpm: Int?) {
        // Each refresh consumes one pending move and only moves the thumb once none remain: after
        // two quick drags (count 2) the first refresh brings it to 1 and leaves the thumb alone,
        // the second brings it to 0 and sets the progress.
        if(seekBarUserActionCount > 0) seekBarUserActionCount-- else seekBarUserActionCount = 0;
        if(seekBarUserActionCount == 0)
            projectBpmSeekBar?.setProgress(bpm ?: 0)
    }

    fun incrementBpm() {
        mActivity?.midiProject?.let {
            // The 60 fallback applies only if this second lookup finds no project; the one-step
            // change is not range-checked in this method.
            val bpm: Float = mActivity?.midiProject?.bpm ?: 60F
            it.setBpm(bpm + 1f)
        }
    }

    fun decrementBpm() {
        mActivity?.midiProject?.let {
            val bpm: Float = mActivity?.midiProject?.bpm ?: 60F
            it.setBpm(bpm - 1f)
        }
    }

    companion object {
        var TAG = "bpm_fragment";
        /**
         * Milliseconds between auto-repeat steps; being mutable, a new value takes effect from the
         * next post.
         */
        var BPM_BUTTON_DELAY: Long = 50

        fun newInstance(): ProjectBpmFragment {
            return ProjectBpmFragment()
        }
    }
}
