/*
 * Lists the project's channels in a RecyclerView and opens a per-channel screen when a row is
 * tapped. onStart sets the subtitle, adds a divider and builds the list, so the list is rebuilt
 * each time the fragment starts. Each row carries the channel id, a one-based number with the
 * channel label, and the channel type. The click callback passes the row position as the channel
 * index to the program or settings screen, chosen by an action code.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.soundfont_drum_machine.adapters.ChannelsAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils

/**
 * A simple [Fragment] subclass.
 * Use the [ChannelsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ChannelsFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var rootView: View? = null

    private var fragmentChannelsRecyclerView: RecyclerView? = null
    private var itemAdapter: ChannelsAdapter? = null
    private var adapterItems: ArrayList<ChannelsAdapter.Item> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
            R.layout.fragment_channels, container,
            false
        )
        fragmentChannelsRecyclerView = rootView?.findViewById(R.id.fragmentChannelsRecyclerView)
        return rootView
    }


    override fun onStart() {
        super.onStart()
        mActivity?.supportActionBar?.subtitle = getString(R.string.channels)

        fragmentChannelsRecyclerView?.addItemDecoration(
            DividerItemDecoration(
                fragmentChannelsRecyclerView?.context, DividerItemDecoration.VERTICAL)
        )
        initItemList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {

        else -> false
    }

    /**
     * The layout manager must be set before the adapter is attached by refreshItemList.
     */
    private fun initItemList() {
        val layoutManager = LinearLayoutManager(mActivity)
        fragmentChannelsRecyclerView?.layoutManager = layoutManager
        refreshItemList()
    }

    private fun refreshItemList() {
        // A fresh list is made on each refresh, and a new adapter is then built around it.
        adapterItems = ArrayList()

        val channels: ArrayList<MidiProjectChannel>? = mActivity?.midiProject?.channels
        // A missing activity, project or channel list gives an empty list with no rows.
        for (channel: MidiProjectChannel in channels ?: arrayListOf()) {
            adapterItems.add(ChannelsAdapter.Item(
                channel.id,
                getString(R.string.separator_decimal_dot_space_string, channel.number + 1, channel.label),
                channel.type))
        }

        itemAdapter = ChannelsAdapter(mActivity, adapterItems, object : ChannelsAdapter.MyOnItemClickListener {
            override fun onItemClick(item: ChannelsAdapter.MyViewHolder, position: Int, action: Int) {
                // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
                if (position >= 0) {
                    // action: 0 = default click, 1 = program, 2 = settings
                    when (action) {
                        0 -> {
                            Log.d("Volcano", "Volcano ChannelsFragment::refreshItemList() onItemClick ACTION_DEFAULT position: position")
                            // Rows are added in the same order as the project's channel list, so
                            // the position is used directly as the channel index.
                            FragmentsUtils.showChannelSettingsFragment(mActivity as FragmentActivity?, position)
                        }
                        1 -> {
                            FragmentsUtils.showChannelProgramFragment(mActivity as FragmentActivity?, position)
                        }
                        2 -> {
                            // The settings action opens the same screen as a plain click.
                            FragmentsUtils.showChannelSettingsFragment(mActivity as FragmentActivity?, position)
                        }
                    }
                }
            }
        })
        fragmentChannelsRecyclerView?.adapter = itemAdapter
        // The adapter is redrawn from the list it was just given.
        refreshItemsAdapter()
    }

    private fun refreshItemsAdapter() {
        itemAdapter?.notifyDataSetChanged()
    }

    companion object {
        var TAG = "channels_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ChannelsFragment.
         */
        fun newInstance() = ChannelsFragment()
    }
}
