/*
 * Shows the project's tracks in a vertical list and sends list actions to track editing or
 * deletion. Views are inflated in onCreateView, but the divider, click handler and list are set up
 * in onResume, so the list is rebuilt from the host MainActivity's midiProject each time the
 * fragment is shown again. refreshItemList turns getTracks() into display rows, wraps them in a
 * new TracksAdapter and attaches it. A delete calls refreshItemList again; settings and plain
 * clicks open the track settings screen with the row position as the track index, and the add
 * button opens it in create mode.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.adapters.TracksAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils

class TracksFragment : Fragment() {

    /**
     * Host activity, set in onCreate; while it is null, every project lookup and navigation call
     * below is skipped through safe calls.
     */
    private var mActivity: MainActivity? = null

    private var rootView: View? = null
    private var fragmentTracksRecyclerView: RecyclerView? = null

    /**
     * Rows shown by the adapter; each refresh replaces this with a new list rather than clearing
     * the old one.
     */
    private var adapterItems = arrayListOf<TracksAdapter.Item>()
    private var itemAdapter: TracksAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The nullable cast accepts a missing activity but throws if the host is not a
        // MainActivity.
        mActivity = getActivity() as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_tracks, container, false)

        fragmentTracksRecyclerView = rootView?.findViewById(R.id.fragmentTracksRecyclerView)

        return rootView
    }

    /**
     * Runs each time the fragment comes back to the foreground, so the list always reflects the
     * project as it stands at that moment.
     */
    override fun onResume() {
        super.onResume()

        mActivity?.supportActionBar?.subtitle = getString(R.string.tracks)

        fragmentTracksRecyclerView?.addItemDecoration(
            DividerItemDecoration(
                fragmentTracksRecyclerView?.context,
                DividerItemDecoration.VERTICAL
            )
        )

        initInputViews()
        initItemList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * No menu item is handled here, so returning false leaves the selection to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        return false
    }

    private fun initInputViews() {
        rootView?.findViewById<View>(R.id.tracksAddTrackImageButton)?.setOnClickListener(View.OnClickListener {
            // Create mode has no existing track, so -1 is passed in place of an index.
            FragmentsUtils.showTrackSettingsFragment(
                mActivity,
                TrackSettingsFragment.ACTION_CREATE,
                -1
            )
        })
    }

    private fun initItemList() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        fragmentTracksRecyclerView?.layoutManager = linearLayoutManager

        refreshItemList()
    }

    private fun refreshItemList() {
        adapterItems = arrayListOf()
        // With no activity or no project this is an empty list, giving an empty adapter.
        val tracks = mActivity?.midiProject?.getTracks() ?: listOf()
        for (track in tracks) {
            // May be null, in which case string concatenation writes the label as null; for a
            // track on channel 9 with velocity 100 the rows read CHAN:9(label), VEL:100, then AFC:
            // with the auto-fill type.
            val channel = mActivity?.midiProject?.getChannel(track.getChannelNumber())
            adapterItems.add(
                TracksAdapter.Item(
                    track.getId(),
                    getString(
                        R.string.separator_decimal_dot_space_string,
                        track.getId(),
                        track.getLabel()
                    ),
                    "CHAN:"+track.getChannelNumber()+"("+channel?.getLabel()+")",
                    "VEL:"+track.getDefaultVelocity(),
                    "AFC:"+track.getAutoFillFromChordsType()
                )
            )
        }

        // A fresh adapter is built on every refresh, so its rows and listener always match the
        // list just built.
        itemAdapter = TracksAdapter(
            mActivity,
            adapterItems,
            object : TracksAdapter.MyOnItemClickListener {
                override fun onItemClick(item: TracksAdapter.MyViewHolder, position: Int, action: Int) {
                    // Negative positions are ignored before any project call is made.
                    if (position < 0)
                        return
                    when (action) {
                        TracksAdapter.ACTION_DELETE -> {
                            // The position is passed as the track index, so it must match the
                            // order of getTracks(); the list is then rebuilt.
                            mActivity?.midiProject?.deleteTrack(position)
                            refreshItemList()
                        }
                        // Settings and plain row clicks both open the settings screen in update
                        // mode for the track at this position.
                        TracksAdapter.ACTION_SETTINGS -> FragmentsUtils.showTrackSettingsFragment(
                            mActivity,
                            TrackSettingsFragment.ACTION_UPDATE,
                            position
                        )
                        TracksAdapter.ACTION_DEFAULT -> {
                            Log.d("Volcano", "Volcano TracksFragment::refreshItemList() onItemClick ACTION_DEFAULT position: position")
                            FragmentsUtils.showTrackSettingsFragment(
                                mActivity,
                                TrackSettingsFragment.ACTION_UPDATE,
                                position
                            )
                        }
                    }
                }
            }
        )
        fragmentTracksRecyclerView?.adapter = itemAdapter
        refreshItemsAdapter()
    }

    private fun refreshItemsAdapter() {
        itemAdapter?.notifyDataSetChanged()
    }

    companion object {

        var TAG = "tracks_fragment"

        fun newInstance(): TracksFragment {
            val fragment = TracksFragment()
            return fragment
        }
    }
}
