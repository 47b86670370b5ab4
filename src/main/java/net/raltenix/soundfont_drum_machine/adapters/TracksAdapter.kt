/*
 * Shows track rows in a RecyclerView, each with a label, channel, default velocity and auto-fill
 * text, and reports taps to one listener. onCreateViewHolder inflates the row layout, MyViewHolder
 * finds its views once, and onBindViewHolder fills them from the item at the given position. The
 * position is stored in view tags and passed back with an action code, either from a row tap or
 * from a choice in the option popup menu.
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

class TracksAdapter(val context: Context?, private val items: ArrayList<Item>?, private val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<TracksAdapter.MyViewHolder>() {

    /**
     * These codes reuse SequencesItemAdapter's numbers with other meanings, for example 2 is
     * ACTION_SETTINGS here but ACTION_DELETE there, so a listener must know which adapter sent a
     * code.
     */
    companion object{
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_SETTINGS = 2
    }

    class Item(
        val id: Int,
        val trackLabel: String?,
        val channelLabel: String?,
        val defaultVelocityLabel: String?,
        val autoFillFromChordsTypeLabel: String?
    )

    /**
     * Child views are nullable lookups; any missing from the layout are skipped by the safe calls
     * when binding.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val trackLabelTextView: TextView? = view.findViewById(R.id.trackLabelTextView)
        val channelTextView: TextView? = view.findViewById(R.id.channelTextView)
        val defaultVelocityTextView: TextView? = view.findViewById(R.id.defaultVelocityTextView)
        val autoFillFromChordsTypeTextView: TextView? = view.findViewById(R.id.autoFillFromChordsTypeTextView)
        val optionMenuImageButton: ImageButton? = view.findViewById(R.id.optionMenuImageButton)
    }

    override fun getItemCount() = items?.size ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_track, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)

        holder.trackLabelTextView?.text = item?.trackLabel

        holder.channelTextView?.text = item?.channelLabel

        holder.defaultVelocityTextView?.text = item?.defaultVelocityLabel

        holder.autoFillFromChordsTypeTextView?.text = item?.autoFillFromChordsTypeLabel

        // Tagging the button with the position lets the popup handler read it back when a menu
        // item is chosen.
        holder.optionMenuImageButton?.tag = position
        holder.optionMenuImageButton?.setOnClickListener {
            // No popup is created when context is null, so the button then does nothing.
            context?.let { context ->
                val popup = PopupMenu(context, it)
                val inflater: MenuInflater = popup.menuInflater
                inflater.inflate(R.menu.adapter_item_tracks_item, popup.menu)
                MenuCompat.setGroupDividerEnabled(popup.menu, true)

                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { menuItem ->
                    popup.dismiss()
                    // Here it is still the option button, not the menu item, so its tag gives the
                    // position; delete sends ACTION_DELETE and settings sends ACTION_SETTINGS.
                    when (menuItem?.itemId) {
                        R.id.track_item_delete -> ({
                            listener.onItemClick(holder, it?.tag as Int, ACTION_DELETE)
                        } as () -> Unit)()
                        R.id.track_item_settings -> ({
                            listener.onItemClick(holder, it?.tag as Int, ACTION_SETTINGS)
                        } as () -> Unit)()
                    }
                    // Returning true consumes every menu click, whether or not its id matched.
                    true
                })
                popup.show()
            }
        }

        // A tap anywhere else on the row sends ACTION_DEFAULT with the position tagged at the
        // latest bind.
        holder.view?.tag = position
        holder.view?.setOnClickListener {
            listener.onItemClick(holder, it?.tag as Int, ACTION_DEFAULT)
        }
    }

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }
}
