/*
 * Shows file system paths as rows, choosing a file or folder icon by checking each path on disk
 * when the row is bound. Every tap ends in one listener call carrying the holder, position, path
 * and an action code. Tapping the row sends ACTION_DEFAULT. The row's menu button opens a popup
 * offering delete and rename for files but only rename for directories, mapped to ACTION_DELETE or
 * ACTION_RENAME. Each clickable view stores its bound position in its tag, and the handlers read
 * it back to find the item.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.soundfont_drum_machine.R
import java.io.File

class ExportMidiFilesAdapter (val context: Context?, private val items:ArrayList<Item>?, private val listener: MyOnItemClickListener): RecyclerView.Adapter<ExportMidiFilesAdapter.MyViewHolder>() {
	
	override fun getItemCount(): Int {
		return items?.size ?: -1
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
		// Every row uses the same layout; viewType is only kept on the holder.
		val view = LayoutInflater.from(context).inflate(R.layout.fragment_export_midi_file, parent, false)
		return ExportMidiFilesAdapter.MyViewHolder(view, viewType)
	}
	
	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		
		val item = items?.get(position)
		
		// isFile and isDirectory hit the file system on every bind; a path that is neither hides
		// both icons and leaves the menu button without a menu.
		val file = File(item?.path)
		
		holder.text?.text = item?.label
		
		holder.fileIconImageView?.visibility = if (file.isFile) View.VISIBLE else View.GONE
		holder.directoryIconImageView?.visibility = if (file.isDirectory) View.VISIBLE else View.GONE
		
		// The position is kept in the tag so the click handlers look the item up through the view
		// rather than through this bind call.
		holder.view?.tag = position
		holder.view?.setOnClickListener {
			// This inner item shadows the outer one and is re-read from the list through the tag.
			val item = items?.get(it.tag as Int)
			listener.onItemClick(holder, it.tag as Int, item?.path, ACTION_DEFAULT)
		}
		
		holder.exportMidiMenuImageButton?.tag = position
		holder.exportMidiMenuImageButton?.setOnClickListener {
			// Without a context no popup is built, so the button does nothing.
			context?.let { context ->
				
				// file menu
				if (file.isFile) {
					val menu = PopupMenu(context, it)
					menu.menuInflater.inflate(R.menu.fragment_export_midi_file, menu.menu)
					// The button itself is passed as view, so the handler reads the position from
					// the button's tag.
					menu.setOnMenuItemClickListener { menuItem -> onFileMenuItemClicked(menu, this, it, holder, menuItem) }
					menu.show()
				}
				// directory menu
				else if (file.isDirectory) {
					val menu = PopupMenu(context, it)
					menu.menuInflater.inflate(R.menu.fragment_export_midi_directory, menu.menu)
					menu.setOnMenuItemClickListener { menuItem -> onDirectoryMenuItemClicked(menu, this, it, holder, menuItem) }
					menu.show()
				}
			}
		}
	}
	
	/**
	 * Dismisses the popup, then turns the chosen menu id into an action code; ids not matched send
	 * nothing, yet true is still returned so the click counts as handled.
	 */
	private fun onFileMenuItemClicked(popupMenu: PopupMenu, adapter: ExportMidiFilesAdapter, view: View, holder: MyViewHolder, item: MenuItem): Boolean {
		popupMenu.dismiss()
		val sequencerItem = adapter.items?.get(view.tag as Int)
		when (item.itemId) {
			R.id.delete -> {
				listener.onItemClick(holder, view.tag as Int, sequencerItem?.path, ACTION_DELETE)
			}
			R.id.rename -> {
				listener.onItemClick(holder, view.tag as Int, sequencerItem?.path, ACTION_RENAME)
			}
		}
		return true
	}
	
	/**
	 * Only rename is mapped, so a directory can never send ACTION_DELETE from here.
	 */
	private fun onDirectoryMenuItemClicked(popupMenu: PopupMenu, adapter: ExportMidiFilesAdapter, view: View, holder: MyViewHolder, item: MenuItem): Boolean {
		popupMenu.dismiss()
		val sequencerItem = adapter.items?.get(view.tag as Int)
		when (item.itemId) {
			R.id.rename -> {
				listener.onItemClick(holder, view.tag as Int, sequencerItem?.path, ACTION_RENAME)
			}
		}
		return true
	}
	
	/**
	 * Each view is nullable because findViewById gives null when the layout lacks that id.
	 */
	class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

		val fileIconImageView: ImageView? = view.findViewById(R.id.fileIconImageView)
		val directoryIconImageView: ImageView? = view.findViewById(R.id.directoryIconImageView)
		
		val exportMidiMenuImageButton: ImageButton? = view.findViewById(R.id.exportMidiMenuImageButton)
		
		val text: TextView? = view.findViewById(R.id.text)
	}
	
	/**
	 * path drives both the disk check and the value sent to the listener; label is the text shown.
	 */
	class Item(val path: String, val label: String, val upFolder: Boolean)
	
	/**
	 * action is one of the companion codes; path is null when the looked-up item is null.
	 */
	interface MyOnItemClickListener {
		fun onItemClick(item: MyViewHolder, position: Int, path: String?, action: Int)
	}
	
	
	/**
	 * Action codes: 0 for a row tap, 1 for delete, 2 for rename.
	 */
	companion object {
		const val ACTION_DEFAULT = 0
		const val ACTION_DELETE = 1
		const val ACTION_RENAME = 2
	}

}
