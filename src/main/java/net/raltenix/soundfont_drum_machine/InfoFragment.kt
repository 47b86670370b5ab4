/*
 * Shows the info layout inside the host MainActivity. Each time it starts, it reads the bar and
 * sequence clock settings from the activity's view model and passes them to
 * refreshBarInfoTextView. The public refresh methods take tempo, division, beat and bar values,
 * and bounce plays an animation resource on a view.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment

class InfoFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    companion object {
        const val TAG = "info_fragment"

        fun newInstance(): InfoFragment {
            return InfoFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept for onStart's view model lookups and for bounce's animation loading; the cast
        // throws if the host is not MainActivity.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_info, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Each value falls back to 4 when there is no activity, view model or value, so the bar
        // info call always receives numbers.
        val barNumberOfBeats = mActivity?.viewModel?.getClockNumerator() ?: 4
        val barNumberOfDivisions = mActivity?.viewModel?.getClockDenominator() ?: 4
        val clockResolution = mActivity?.viewModel?.getClockDenominator() ?: 4
        val sequenceNumberOfBars = mActivity?.viewModel?.getClockNumberOfBars() ?: 4
        refreshBarInfoTextView(
            barNumberOfBeats,
            barNumberOfDivisions,
            clockResolution,
            sequenceNumberOfBars
        )
    }

    private fun bounce(v: View?, anim: Int) {
        // loadAnimation reads the given anim resource id, and a null view skips the start.
        val bounceAnimation: Animation = AnimationUtils.loadAnimation(mActivity, anim)
        v?.startAnimation(bounceAnimation)
    }

    fun refreshSequenceClockCounterTextView(
        sequenceClockEventsIndex: Int,
        sequenceNumberOfClocks: Int
    ) {
        // TODO implement info texts?
    }

    fun refreshStartTempoTextView(
        enable: Boolean,
        startTempoClockIndex: Int,
        startTempoNumberOfClocks: Int
    ) {
        // TODO implement info texts?
    }

    fun refreshDivisionTextView(division: Int) {
        // TODO implement info texts?
    }

    fun refreshDivisionClockTextView(
        barNumberOfDivisions: Int,
        barDivisionIndex: Int,
        sequenceNumberOfDivisions: Int,
        sequenceDivisionIndex: Int
    ) {
        // TODO implement info texts?
    }

    fun refreshBeatTextView(
        startTempo: Boolean,
        barBeatCount: Int,
        barBeatPosition: Int,
        sequenceBeatCount: Int,
        sequenceBeatPosition: Int
    ) {
        // TODO implement info texts?
    }

    fun refreshBarInfoTextView(
        numerator: Int,
        denominator: Int,
        resolution: Int,
        sequenceNumberOfBars: Int
    ) {
        // TODO implement info texts?
    }

}
