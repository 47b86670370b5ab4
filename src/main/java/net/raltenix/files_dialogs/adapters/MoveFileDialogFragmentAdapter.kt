/*
 * Lists files and folders from an array in a RecyclerView, one row each with a folder or file
 * icon, the name and a menu button. Each row and its menu button carry the entry's path as their
 * view tag. Every user choice goes to the single listener as that path plus one of the ACTION_
 * codes. Tapping a row sends ACTION_DEFAULT, and the menu button opens a popup whose entries
 * depend on the entry type. The adapter itself changes no files; what each action does is up to
 * the listener.
 */
package net.raltenix.files_dialogs.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.filedialog.R

class MoveFileDialogFragmentAdapter(val context: Context?, private val items: Array<File>?, private val listener: MyOnItemClickListener) : RecyclerView.Adapter<MoveFileDialogFragmentAdapter.MyViewHolder>() {

    companion object {
        /**
         * Action codes passed to MyOnItemClickListener.onItemClick to say which choice the user
         * made.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    override fun getItemCount(): Int {
        // A null array (a folder that cannot be listed) shows an empty list.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.filedialog_file_path_adapter_item, parent, false)
        // viewType is always 0 here, because getItemViewType is not overridden.
        return MyViewHolder(
            view, viewType
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = items?.get(position)

        // An entry that is neither a directory nor a file, e.g. one deleted after the listing,
        // shows neither icon.
        holder.folderImage?.visibility = if (file?.isDirectory == true) View.VISIBLE else View.GONE
        holder.fileImage?.visibility = if (file?.isFile == true) View.VISIBLE else View.GONE
        holder.titleView?.text = file?.name
        holder.view.tag = file?.path
        // The path is read back from the tag at click time, so a recycled holder reports the path
        // of the item it was last bound to.
        holder.view.setOnClickListener { v -> listener.onItemClick(holder, v.tag as String?, ACTION_DEFAULT) }

        holder.menuImageButton?.tag = file?.path
        holder.menuImageButton?.setOnClickListener {
            // Without a context no popup can be built, so the button does nothing.
            if (context != null) {
                // Files get delete, rename and move, directories get only rename, and entries that
                // are neither get no menu.
                if (file?.isFile == true) {
                    val menu = PopupMenu(context, it)
                    menu.menuInflater.inflate(R.menu.filedialog_file, menu.menu)
                    menu.setOnMenuItemClickListener { item ->
                        menu.dismiss()
                        when (item.itemId) {
                            R.id.delete -> {
                                // Here it is the menu button, so its tag holds the bound path.
                                listener.onItemClick(holder, it.tag as String?, ACTION_DELETE)
                            }
                            R.id.rename -> {
                                listener.onItemClick(holder, it.tag as String?, ACTION_RENAME)
                            }
                            R.id.move -> {
                                listener.onItemClick(holder, it.tag as String?, ACTION_MOVE)
                            }
                        }
                        // Returning true marks the menu click as handled, even for an item id not
                        // matched above.
                        true
                    }
                    menu.show()
                } else if (file?.isDirectory == true) {
                    val menu = PopupMenu(context, it)
                    menu.menuInflater.inflate(R.menu.filedialog_directory, menu.menu)
                    menu.setOnMenuItemClickListener { item ->
                        menu.dismiss()
                        when (item.itemId) {
                            R.id.rename -> {
                                listener.onItemClick(holder, it.tag as String?, ACTION_RENAME)
                            }
                        }
                        true
                    }
                    menu.show()
                }
            }
        }
    }

    /**
     * The views are looked up once per holder and may be null if the layout lacks an id; viewType
     * is stored but the adapter never reads it.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)
    }

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }
}
