/*
 * Builds a mixer screen with one strip per track of the activity's MIDI project. Each strip has a
 * channel number, a label button, a vertical fader for volume (CC 7) or expression (CC 11), a pan
 * slider (CC 10) and a mute button. createFaders rebuilds every strip from project state on each
 * onStart: it clears the container, then inflates strips in track order. The activity captured in
 * onCreate is shared by all members, and outside callers push later changes in through
 * refreshVolumeSeekbar and onChangeTrackMute, which find strips by child position.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midi_project.MidiProjectTrack
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils

class MixerFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var fadersLayout: ViewGroup? = null
    private var mDisplayMode = DISPLAY_MODE_VOLUME
    private var rootView: View? = null
    private var mMenu: Menu? = null

    companion object {
        /**
         * Both mode values double as the MIDI controller numbers that the fader reads and writes.
         */
        private const val DISPLAY_MODE_VOLUME = 7
        private const val DISPLAY_MODE_EXPRESSION = 11

        fun newInstance(): MixerFragment {
            return MixerFragment()
        }

        const val TAG = "mixer_fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        mDisplayMode = DISPLAY_MODE_VOLUME
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_mixer, container, false)
        rootView = view
        fadersLayout = view?.findViewById(R.id.fadersLayout)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this screen redraws values the project changed
        // elsewhere.
        createFaders()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.mixer), null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentMixerActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mActivity)
            }
            R.id.action_mixer_percussions -> {
                FragmentsUtils.showMixerPercussionFragment(mActivity)
            }
        }
        // Both handled items still fall through to the superclass, so the call returns its result
        // rather than true.
        return super.onOptionsItemSelected(item)
    }

    private fun setActionBarCheckboxChecked(menuItem: MenuItem?, checked: Boolean) {
        if (menuItem == null) return
        menuItem.isChecked = checked
    }

    fun createFaders() {
        // A missing project is only logged; trackCount then falls to 0, which leaves the container
        // empty.
        if (mActivity?.midiProject == null) Log.d("Volcano", "Volcano MixerFragment::createFaders() midiProject IS NULL")
        fadersLayout?.removeAllViews()
        val trackCount = mActivity?.midiProject?.trackCount ?: 0
        for (i in 0 until trackCount) initTrackFader(i)
    }

    private fun initTrackFader(trackIndex: Int) {
        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val track: MidiProjectTrack? = mActivity?.midiProject?.getTrack(trackIndex)
        // A missing track gives -1, and any null channel lookup returns early below, so that track
        // gets no strip.
        val channel: Int = track?.channelNumber ?: -1
        val channelFromChannelNumber: MidiProjectChannel? = mActivity?.midiProject?.getChannel(channel)
        if (channelFromChannelNumber == null) return
        val trackLayout = layoutInflater.inflate(R.layout.fragment_mixer_channel, fadersLayout, false) as LinearLayout
        val channelNumberTextView = trackLayout.findViewById<TextView>(R.id.channelNumberTextView)
        // Channels are shown 1-based, so channel 9 displays as "10".
        channelNumberTextView.text = (channel + 1).toString()
        val trackLabelButton = trackLayout.findViewById<Button>(R.id.trackLabelButton)
        // The fallback label numbers tracks from 1.
        val trackLabel = if (track?.label != null) track.label else String.format(getString(R.string.track_with_value), trackIndex + 1)
        trackLabelButton.text = trackLabel
        trackLabelButton.setOnClickListener {
            FragmentsUtils.showChannelProgramFragment(mActivity, channel)
        }
        val seekBar = trackLayout.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
        if (seekBar != null) seekBar.contentDescription = getString(R.string.channel_with_number, channel + 1)
        // Converts the 0–127 controller value to 0–100: a CC of 127 gives 100, and 64 gives 50
        // after truncation.
        var progress = (channelFromChannelNumber.getCc(DISPLAY_MODE_EXPRESSION)/127f * 100f).toInt()
        if (mDisplayMode == DISPLAY_MODE_VOLUME) progress = (channelFromChannelNumber.getCc(7)/127f * 100f).toInt()
        seekBar?.progress = progress
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes, such as those from refreshVolumeSeekbar, are not
                // written back to the project.
                if (fromUser) {
                    if (mDisplayMode == DISPLAY_MODE_VOLUME) {
                        // Volume goes through the project, while expression is set directly on the
                        // channel object; progress 50 becomes (50 × 1.27 = 63.5), stored as 63.
                        mActivity?.midiProject?.setChannelCc(channel, 7, (progress * 1.27f).toInt())
                    } else {
                        channelFromChannelNumber.setCc(DISPLAY_MODE_EXPRESSION, (progress * 1.27f).toInt())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val panningSeekbar: SeekBar = trackLayout.findViewById(R.id.panSeekbar)
        val panningValue: Int = channelFromChannelNumber.getCc(10)
        // Progress is set before the listener is attached, so loading the strip does not write the
        // pan value back.
        panningSeekbar.progress = (panningValue.toFloat()/127*100).toInt()
        panningSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Unlike the fader, this writes on every change, including ones not made by the
                // user; progress 100 stores 127.
                channelFromChannelNumber.setCc(10, (127f/100f * progress).toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // pressing toggles the track mute, releasing performs the click
        val muteButton: View? = trackLayout.findViewById(R.id.muteButton)
        muteButton?.setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                // Mute is toggled on the press, using the track's state at that moment; if the
                // track is null, false is sent.
                MotionEvent.ACTION_DOWN -> mActivity?.midiProject?.setTrackMute(trackIndex, track != null && !track.mute)
                MotionEvent.ACTION_UP -> v?.performClick()
            }
            // Returning the view's own result keeps its normal pressed and click handling; true is
            // returned only when there is no view.
            v?.onTouchEvent(event) ?: true
        })
        fadersLayout?.addView(trackLayout)
        // Must follow addView, because refreshTrackViewMute finds the strip with getChildAt.
        refreshTrackViewMute(trackIndex)
    }

    private fun refreshTrackViewMute(trackIndex: Int) {
        val track: MidiProjectTrack? = mActivity?.midiProject?.getTrack(trackIndex)
        // The selected state is the button's mute indicator.
        fadersLayout?.getChildAt(trackIndex)?.findViewById<View>(R.id.muteButton)?.isSelected = (track != null && track.mute)
    }

    fun onChangeChannelMute(channelNumber: Int, mute: Boolean) {
    }

    fun refreshVolumeSeekbar(channel: Int, percent: Float) {
        // Updates only in volume mode and only for an existing child position; other calls are
        // ignored.
        if (mDisplayMode != DISPLAY_MODE_VOLUME || channel < 0 || channel >= (fadersLayout?.childCount ?: 0)) return
        val faderView = fadersLayout?.getChildAt(channel) as ViewGroup
        val seekbar = faderView.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
        // The percent is truncated as given, with no CC scaling, so a value of 49.9 shows 49.
        seekbar.progress = percent.toInt()
    }

    fun onChangeTrackMute(trackIndex: Int) {
        // Re-reads the mute flag from the project rather than trusting a passed value.
        refreshTrackViewMute(trackIndex)
    }
}
