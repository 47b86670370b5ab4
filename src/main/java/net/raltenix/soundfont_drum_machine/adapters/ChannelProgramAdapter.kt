/*
 * Lists channel program choices, one row per Item showing its label, soundfont label and bank
 * label, with a selection image visible only for entries flagged isSelected. Each bound row stores
 * its position in the row view's tag, and a tap reports that position to the supplied listener
 * with ACTION_DEFAULT, the only action this adapter emits. The adapter keeps no selection state of
 * its own; the caller owns the item list and decides what a tap means.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.R

class ChannelProgramAdapter(
    val context: Context?,
    private val items: ArrayList<Item>?,
    private val listener: MyOnItemClickListener
)
    : RecyclerView.Adapter<ChannelProgramAdapter.MyViewHolder>() {

    companion object {
        const val ACTION_DEFAULT = 0
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_channel_program, parent, false)
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)
        holder.labelTextView?.text = item?.label
        holder.soundFontTextView?.text = item?.soundFontLabel
        holder.channelProgramBankTextView?.text = item?.bankLabel
        // INVISIBLE rather than GONE keeps the image's space, so rows lay out the same whether
        // selected or not.
        holder.selectedImageView?.visibility = if (item?.isSelected == true) View.VISIBLE else View.INVISIBLE

        // The tag is overwritten on every bind, so a recycled row view reports the position it was
        // last bound to.
        holder.view.tag = position
        holder.view.setOnClickListener { v ->
            listener.onItemClick(holder, v?.tag as Int, ACTION_DEFAULT)
        }
    }

    /**
     * Only the three labels and isSelected are read here; the other fields are carried for the
     * caller, which holds the same list and looks entries up by position.
     */
    class Item(
        val soundfontPath: String?,
        val soundfontId: Int,
        val banknum: Int,
        val num: Int,
        val label: String?,
        val soundFontLabel: String,
        val bankLabel: String,
        var isSelected: Boolean
    )

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    class MyViewHolder(
        val view: View,
        val viewType: Int
    ) : RecyclerView.ViewHolder(view) {
        val labelTextView: TextView?
        val soundFontTextView: TextView?
        val channelProgramBankTextView: TextView?
        val selectedImageView: ImageView?

        init {
            labelTextView = view.findViewById(R.id.channelProgramLabelTextView)
            soundFontTextView = view.findViewById(R.id.channelProgramSoundFontTextView)
            channelProgramBankTextView = view.findViewById(R.id.channelProgramBankTextView)
            selectedImageView = view.findViewById(R.id.channelProgramSelectedImageView)
        }
    }
}
