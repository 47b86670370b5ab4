/*
 * Shows a list of sequence rows in a RecyclerView and reports every tap to one listener as a
 * holder, a position and an action code. onCreateViewHolder inflates the row layout, and
 * MyViewHolder looks up its child views once. onBindViewHolder then fills those views from the
 * item at that position, stores the position in view tags and attaches click handlers that read
 * the position back.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.raltenix.soundfont_drum_machine.R

class SequencesItemAdapter(val context: Context?, private val items: ArrayList<SequencesItemAdapterItem>?, private val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<SequencesItemAdapter.MyViewHolder>() {

    /**
     * Action codes handed to onItemClick: a row tap sends ACTION_DEFAULT, the play button sends
     * ACTION_PLAY, and the option menu sends ACTION_SETTINGS or ACTION_DUPLICATE.
     */
    companion object{
        const val ACTION_DEFAULT = 0
        const val ACTION_PLAY = 1
        const val ACTION_DELETE = 2
        const val ACTION_DUPLICATE = 3
        const val ACTION_SETTINGS = 4
    }

    /**
     * Display data for one row; the text fields are shown as given, and playing decides whether
     * the play button or the loop text is visible.
     */
    class SequencesItemAdapterItem(
        var sequenceId: Int,
        var label: String?,
        val timeSignatureText: String?,
        val numberOfBarText: String?,
        var playing: Boolean,
        var playingSequenceLoopText: String
    )

    /**
     * Holds the row's child views, looked up once per inflated row; each is nullable, so a view
     * missing from the layout is skipped by the safe calls in onBindViewHolder.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val playButton: ImageButton? = view.findViewById(R.id.playButton)
        val sequencerItemLabelTextView: TextView? = view.findViewById(R.id.labelTextView)
        val timeSignatureTextView: TextView? = view.findViewById(R.id.timeSignatureTextView)
        val numberOfBarTextView: TextView? = view.findViewById(R.id.numberOfBarTextView)
        val playingLoopTextView: TextView? = view.findViewById(R.id.sequencesItemPlayingLoopTextView)
        val optionMenuImageButton: ImageButton? = view.findViewById(R.id.optionMenuImageButton)
    }

    override fun getItemCount() = items?.size ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.adapter_item_sequences_item, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)

        holder.sequencerItemLabelTextView?.text = item?.label

        holder.timeSignatureTextView?.text = item?.timeSignatureText

        // The position is kept in the button's tag and read back on click, so the listener gets
        // the position from the latest bind of this recycled holder.
        holder.playButton?.tag = position
        // While playing, the play button is hidden and the loop text is shown instead; for
        // example, an item with playing true shows its playingSequenceLoopText and no button.
        holder.playButton?.visibility = if (item?.playing == true) View.INVISIBLE else View.VISIBLE
        holder.playButton?.setOnClickListener {
            listener.onItemClick(holder, it?.tag as Int, ACTION_PLAY)
        }

        holder.playingLoopTextView?.visibility = if (item?.playing == true) View.VISIBLE else View.INVISIBLE

        // Loop text is only written for playing items; a recycled holder may keep older text, but
        // that view is invisible when playing is false.
        if (item?.playing == true) {
            holder.playingLoopTextView?.text = item.playingSequenceLoopText
        }

        holder.numberOfBarTextView?.text = item?.numberOfBarText

        holder.view?.tag = position
        holder.view?.setOnClickListener {
            listener.onItemClick(holder, it?.tag as Int, ACTION_DEFAULT)
        }

        holder.optionMenuImageButton?.tag = position
        holder.optionMenuImageButton?.setOnClickListener {
            // The popup is only built when a context exists; with a null context the option button
            // does nothing.
            context?.let { context ->
                val popup = PopupMenu(context, it)
                val inflater: MenuInflater = popup.menuInflater
                inflater.inflate(R.menu.item_sequence, popup.menu)
                MenuCompat.setGroupDividerEnabled(popup.menu, true)

                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { menuItem ->
                    popup.dismiss()
                    // Here it is still the option button from the outer click handler, so its tag
                    // supplies the position; each branch wraps the listener call in a lambda and
                    // invokes it at once.
                    when (menuItem?.itemId) {
                        R.id.item_sequence_settings -> ({
                            listener.onItemClick(holder, it?.tag as Int, ACTION_SETTINGS)
                        } as () -> Unit)()
                        R.id.item_sequence_duplicate -> ({
                            listener.onItemClick(holder, it?.tag as Int, ACTION_DUPLICATE)
                        } as () -> Unit)()
                    }
                    // Returning true tells PopupMenu the click was handled, even for menu ids not
                    // matched above.
                    true
                })
                popup.show()
            }
        }
    }

    /**
     * Receives every tap from this adapter with the bound holder, the row position and one of the
     * ACTION_ codes.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }
}
