/*
 * Shows sequencer items as rows with a label, a loop count text, and either a play button or the
 * current-loop text while the item plays. Each bind stores the row position in the tags of the
 * row, the play button and the menu button. Clicks cast that tag back to Int and pass it with an
 * action code to the listener. The options popup reports item settings, duplicate and delete, plus
 * sequence settings and sequence duplicate.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.R

class SequencerItemAdapter(
    val context: Context?,
    private val items: ArrayList<SequencerItemAdapterItem>?,
    private val listener: MyOnItemClickListener
) : RecyclerView.Adapter<SequencerItemAdapter.MyViewHolder>() {

    /**
     * Action codes sent with the position to onItemClick; ACTION_DEFAULT is a tap on the row
     * itself.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_PLAY = 1
        const val ACTION_DUPLICATE = 2
        const val ACTION_DELETE = 3
        const val ACTION_ITEM_SETTINGS = 4
        const val ACTION_SEQUENCE_DUPLICATE = 5
        const val ACTION_SEQUENCE_SETTINGS = 6
    }
    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.adapter_item_sequencer_item, parent, false)
        return MyViewHolder(v, viewType)
    }

    // replace the contents of a view
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)

        holder.sequencerItemLabelTextView?.text = item?.label

        // The position from this bind is kept in the tag and cast back to Int when the button is
        // clicked.
        holder.playButton?.tag = position
        // While playing, the play button is INVISIBLE, which keeps its layout space, and the
        // playing-loop text is shown instead.
        holder.playButton?.visibility = if (item != null && item.playing) View.INVISIBLE else View.VISIBLE
        holder.playButton?.setOnClickListener { view ->
            listener.onItemClick(holder, view?.tag as Int, ACTION_PLAY)
        }

        holder.playingLoopTextView?.visibility = if (item != null && item.playing) View.VISIBLE else View.INVISIBLE
        // The playing text is only rewritten for a playing item; otherwise the old text stays in
        // the hidden view.
        if (item != null && item.playing) holder.playingLoopTextView?.text = item.playingSequenceLoopText
        holder.loopTextView?.text = item?.numberOfLoopText

        holder.view?.tag = position
        holder.view?.setOnClickListener { view ->
            listener.onItemClick(holder, view?.tag as Int, ACTION_DEFAULT)
        }

        holder.sequencerItemOptionMenuImageButton?.tag = position
        holder.sequencerItemOptionMenuImageButton?.setOnClickListener { view ->
            if (context != null) {
                val popup = PopupMenu(context, view)
                popup.menuInflater.inflate(R.menu.adapter_item_sequencer_item, popup.menu)
                // Draws divider lines between the menu's item groups, separating the item actions
                // from the sequence actions.
                MenuCompat.setGroupDividerEnabled(popup.menu, true)
                // Unlisted menu ids fall through the when without a callback but are still
                // reported as handled by returning true.
                popup.setOnMenuItemClickListener { menuItem ->
                    popup.dismiss()
                    when (menuItem.itemId) {
                        R.id.sequencer_item_settings -> {
                            listener.onItemClick(holder, view?.tag as Int, ACTION_ITEM_SETTINGS)
                        }
                        R.id.sequencer_item_duplicate -> {
                            listener.onItemClick(holder, view?.tag as Int, ACTION_DUPLICATE)
                        }
                        R.id.sequencer_item_delete -> {
                            listener.onItemClick(holder, view?.tag as Int, ACTION_DELETE)
                        }
                        R.id.sequencer_item_sequence_settings -> {
                            listener.onItemClick(holder, view?.tag as Int, ACTION_SEQUENCE_SETTINGS)
                        }
                        R.id.sequencer_item_sequence_duplicate -> {
                            listener.onItemClick(holder, view?.tag as Int, ACTION_SEQUENCE_DUPLICATE)
                        }
                    }
                    true
                }
                popup.show()
            }
        }
    }

    /**
     * position is the Int tag read from the clicked view; action is one of the ACTION_ constants
     * above.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    /**
     * The child views are found once per holder; a missing id gives a null field, and the safe
     * calls during binding then skip it.
     */
    class MyViewHolder (val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val playButton: ImageButton? = view.findViewById(R.id.playButton)
        val sequencerItemOptionMenuImageButton: ImageButton? = view.findViewById(R.id.sequencerItemOptionMenuImageButton)
        val loopTextView: TextView? = view.findViewById(R.id.sequencerItemLoopTextView)
        val sequencerItemLabelTextView: TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
        val playingLoopTextView: TextView? = view.findViewById(R.id.sequencerItemPlayingLoopTextView)
    }

    /**
     * onBindViewHolder reads label, numberOfLoopText, playing and playingSequenceLoopText; the var
     * fields can be changed in place and appear after the row is rebound.
     */
    class SequencerItemAdapterItem(var sequenceId: Int, var numberOfLoop: Int, var numberOfLoopText: String?, var label: String?, val timeSignatureText: String?, val numberOfBarText: String?, var playing: Boolean, var playingSequenceLoopText: String)
}
