/*
 * Lists channels, each row showing a label, a type icon and an options button. A tap on the row
 * reports ACTION_DEFAULT, and the options button opens a popup menu whose two entries report
 * ACTION_SETTINGS or ACTION_PROGRAM. All three actions go through the same listener, with the row
 * position read from a view tag set at bind time. The caller keeps the items list and maps
 * positions back to channels.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.R

class ChannelsAdapter(
    val context: Context?,
    private val items: ArrayList<Item>?,
    private val listener: MyOnItemClickListener
)
    : RecyclerView.Adapter<ChannelsAdapter.MyViewHolder>() {

    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_PROGRAM = 1
        const val ACTION_SETTINGS = 2
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_channel, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)
        holder.channelLabelTextView?.text = item?.channelLabel
        // type 1 shows the type icon
        holder.typeImageView?.visibility = if (item?.type == 1) View.VISIBLE else View.INVISIBLE

        // The button carries its own copy of the position because the popup callback reads it from
        // the clicked button, not from the row view.
        holder.optionMenuImageButton?.setTag(position)
        holder.optionMenuImageButton?.setOnClickListener { v ->
            if (context != null) {
                val popup = PopupMenu(context, v)
                val inflater: MenuInflater = popup.getMenuInflater()
                inflater.inflate(R.menu.adapter_item_channels_item, popup.getMenu())
                // Draws dividers between the groups defined in the menu resource.
                MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);

                // Here the lambda parameter is the chosen menu entry, shadowing the bound row
                // item; returning true marks the click as handled.
                popup.setOnMenuItemClickListener { item ->
                    popup.dismiss()
                    when (item.itemId) {
                        R.id.channel_item_settings -> listener.onItemClick(holder, v?.tag as Int, ACTION_SETTINGS)
                        R.id.channelItemProgram -> listener.onItemClick(holder, v?.tag as Int, ACTION_PROGRAM)
                    }

                    true
                }

                popup.show()
            }
        }

        holder.view.tag = position
        holder.view.setOnClickListener { v ->
            listener.onItemClick(holder, v?.tag as Int, ACTION_DEFAULT)
        }
    }

    /**
     * type is nullable; null, like any value other than 1, hides the type icon.
     */
    class Item(
        val id: Int,
        val channelLabel: String?,
        val type: Int?
    )

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    class MyViewHolder(
        val view: View,
        val viewType: Int
    ) : RecyclerView.ViewHolder(view) {
        val channelLabelTextView: TextView?
        val typeImageView: ImageView?
        val optionMenuImageButton: ImageButton?

        init {
            channelLabelTextView = view.findViewById(R.id.channelLabelTextView)
            typeImageView = view.findViewById(R.id.typeImageView)
            optionMenuImageButton = view.findViewById(R.id.optionMenuImageButton)
        }
    }
}
