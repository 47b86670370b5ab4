/*
 * Lists the synthesizer presets that suit one project channel, and lets a tap set the chosen
 * preset as that channel's program. The channel number reaches the fragment through the arguments
 * written by newInstance and is read in onCreate. Each resume sets the toolbar title and rebuilds
 * the whole list. refreshItemList filters the presets by channel type and builds the adapter and
 * click handler, then calls refreshItemsAdapter to mark the current program and scrolls to it.
 * Both the marking and the scroll search use the same fallback: soundfont name, bank and program
 * first, then bank and program, then program alone.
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
import net.raltenix.fluidsynth.Preset
import net.raltenix.soundfont_drum_machine.adapters.ChannelProgramAdapter
import net.raltenix.soundfont_drum_machine.adapters.ChannelProgramAdapter.Item
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ChannelProgramFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    private var fragmentChannelProgramsRecyclerView: RecyclerView? = null
    /**
     * Stays -1 when no arguments were set, and getChannel then receives -1.
     */
    private var channelNumber = -1
    private var itemAdapter: ChannelProgramAdapter? = null
    /**
     * Replaced with a new list on every refresh; the click handler reads this field when a click
     * happens, so it indexes the current list.
     */
    private var adapterItems = ArrayList<Item>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
        channelNumber = arguments?.getInt(ARG_CHANNEL_NUMBER) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_channel_program, container, false)
        fragmentChannelProgramsRecyclerView =
            mRootView?.findViewById(R.id.fragmentChannelProgramsRecyclerView)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        fragmentChannelProgramsRecyclerView?.addItemDecoration(
            DividerItemDecoration(
                fragmentChannelProgramsRecyclerView?.context,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.program), null)
        // Runs on every resume, so presets and the channel's program are read again each time the
        // fragment returns to the front.
        initItemList()
    }

    @Suppress("deprecation")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_program, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Suppress("deprecation")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other menu item returns false here without passing through the superclass handler.
        if (item.itemId == R.id.channelProgramFragmentActionSoundfonts) {
            FragmentsUtils.showSoundFontsFragment(mActivity)
            return true
        }
        return false
    }

    private fun initItemList() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        fragmentChannelProgramsRecyclerView?.layoutManager = linearLayoutManager
        refreshItemList()

    }

    fun refreshItemList() {
        val midiProject = mActivity?.midiProject
        val midiProjectChannel = midiProject?.getChannel(channelNumber)
        // When the service or its presets are null, an empty array yields an empty list.
        val presets = mActivity?.fluidSynthService?.presets ?: arrayOf<Preset>()
        adapterItems = ArrayList()
        for (preset in presets) {
            // && binds tighter than ||, so a type-0 channel keeps every bank except 128 and a
            // type-1 channel keeps only bank 128. Any other type, or a null channel, keeps
            // nothing; for example, a bank-128 preset shows only on a type-1 channel.
            if (midiProjectChannel?.type == 0 && preset.banknum != 128 || midiProjectChannel?.type == 1 && preset.banknum == 128) {
                // The soundfont's name is what gets stored in the item's soundfontPath field, and
                // the selection checks later compare it with the channel's programSoundFontPath.
                val s = mActivity?.fluidSynthService?.getSoundFontById(preset.soundfontId)?.name
                adapterItems.add(
                    Item(
                        s,
                        preset.soundfontId,
                        preset.banknum,
                        preset.num,
                        getString(R.string.separator_decimal_dot_space_string, preset.num, preset.name),
                        "SF:${preset.soundfontId}",
                        "BANK:${preset.banknum}",
                        false
                    )
                )
            }
        }
        itemAdapter = ChannelProgramAdapter(
            mActivity,
            adapterItems,
            object : ChannelProgramAdapter.MyOnItemClickListener {
                override fun onItemClick(
                    viewHolder: ChannelProgramAdapter.MyViewHolder,
                    position: Int,
                    action: Int
                ) {
                    // Negative positions are ignored, and only action 0 changes the program; other
                    // action codes do nothing.
                    if (position >= 0) {
                        if (action == 0) {
                            Log.d(
                                "Volcano",
                                "Volcano ChannelProgramFragment::refreshItemList() onItemClick ACTION_DEFAULT position: $position"
                            )
                            val soundfontPath = adapterItems[position].soundfontPath
                            val soundfontId = adapterItems[position].soundfontId
                            val banknum = adapterItems[position].banknum
                            val num = adapterItems[position].num
                            // The channel is given the name taken from the item as its soundfont
                            // path, along with the item's id, bank and program number.
                            midiProject?.setChannelProgram(
                                channelNumber,
                                soundfontPath,
                                soundfontId,
                                banknum,
                                num
                            )
                        }
                    }
                }
            }
        )
        fragmentChannelProgramsRecyclerView?.adapter = itemAdapter
        refreshItemsAdapter()
        // None of the three loops breaks, so the last match wins. If bank 0 program 5 appears in
        // two soundfonts and only the second fallback matches, the later row is scrolled to. If
        // nothing matches, index stays -1.
        var index = -1
        for (i in 0 until adapterItems.size) {
            val adapterItem = adapterItems[i]
            val s = mActivity?.fluidSynthService?.getSoundFontById(adapterItem.soundfontId)?.name
            if (s == midiProjectChannel?.programSoundFontPath && adapterItem.banknum == midiProjectChannel?.programBanknum && adapterItem.num == midiProjectChannel.program) {
                index = i
            }
        }
        // The looser bank-and-program match is tried only when no exact soundfont match was found.
        if (index < 0){
            for (i in 0 until adapterItems.size) {
                val adapterItem = adapterItems[i]
                if (adapterItem.banknum == midiProjectChannel?.programBanknum && adapterItem.num == midiProjectChannel.program) {
                    index = i
                }
            }
        }
        // The last fallback matches on program number alone, ignoring soundfont and bank.
        if (index < 0){
            for (i in 0 until adapterItems.size) {
                val adapterItem = adapterItems[i]
                if (adapterItem.num == midiProjectChannel?.program) {
                    index = i
                }
            }
        }
        fragmentChannelProgramsRecyclerView?.scrollToPosition(index)
    }

    fun refreshItemsAdapter() {
        val midiProjectChannel = mActivity?.midiProject?.getChannel(channelNumber)
        // Every flag is cleared first, so flags from an earlier call cannot remain.
        for (i in 0 until adapterItems.size) {
            val adapterItem = adapterItems[i]
            adapterItem.isSelected = false
        }
        var itemSelected = false
        for (i in 0 until adapterItems.size) {
            val adapterItem = adapterItems[i]
            val s = mActivity?.fluidSynthService?.getSoundFontById(adapterItem.soundfontId)?.name
            // Every row that matches at this level is marked, so duplicates of the same soundfont,
            // bank and program can all show as selected.
            if (s == midiProjectChannel?.programSoundFontPath && adapterItem.banknum == midiProjectChannel?.programBanknum && adapterItem.num == midiProjectChannel.program) {
                adapterItem.isSelected = adapterItem.num == midiProjectChannel.program
                itemSelected = true
            }
        }
        if (!itemSelected){
            for (i in 0 until adapterItems.size) {
                val adapterItem = adapterItems[i]
                if (adapterItem.banknum == midiProjectChannel?.programBanknum && adapterItem.num == midiProjectChannel.program) {
                    adapterItem.isSelected = adapterItem.num == midiProjectChannel.program
                    itemSelected = true
                }
            }
        }
        // Unlike the earlier passes, this one sets no flag; nothing runs after it that reads the
        // flag.
        if (!itemSelected){
            for (i in 0 until adapterItems.size) {
                val adapterItem = adapterItems[i]
                if (adapterItem.num == midiProjectChannel?.program) {
                    adapterItem.isSelected = adapterItem.num == midiProjectChannel.program
                }
            }
        }
        // Every row is rebound, because any number of flags may have changed.
        itemAdapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Public and mutable.
         */
        var TAG = "channel_program_fragment"
        private const val ARG_CHANNEL_NUMBER = "channelNumber"
        /**
         * The channel number goes into the argument bundle, so onCreate can read it back after the
         * system recreates the fragment.
         */
        fun newInstance(channelNumber: Int): ChannelProgramFragment {
            val fragment = ChannelProgramFragment()
            val args = Bundle()
            args.putInt(ARG_CHANNEL_NUMBER, channelNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
