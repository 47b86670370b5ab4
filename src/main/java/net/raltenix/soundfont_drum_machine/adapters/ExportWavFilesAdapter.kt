/*
 * Fills a RecyclerView with rows for a list of paths, showing each label with a file or folder
 * icon depending on what the path is on disk. The row position is kept in view tags and read back
 * in click handlers. Those handlers forward the holder, position, path and an action code to
 * MyOnItemClickListener. A row tap sends ACTION_DEFAULT, and the menu button offers rename and
 * delete for files and only rename for directories, with no file work done in the adapter.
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
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.soundfont_drum_machine.R

/**
 * Context is used for inflating rows and for building popups, and when it is null the menu button
 * does nothing.
 */
class ExportWavFilesAdapter(context: Context?, private val items: ArrayList<Item>?, private val listener: MyOnItemClickListener): RecyclerView.Adapter<ExportWavFilesAdapter.MyViewHolder>() {

    val context:Context? = context

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    class MyViewHolder(val view: View, val viewType: Int):RecyclerView.ViewHolder(view) {
        val fileIconImageView: ImageView? = view.findViewById(R.id.fileIconImageView)
        val directoryIconImageView: ImageView? = view.findViewById(R.id.directoryIconImageView)
        val exportWavMenuImageButton: ImageButton? = view.findViewById(R.id.exportWavMenuImageButton) //popup menus

        val text: TextView? = view.findViewById(R.id.text)//item label
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_export_wav_file, parent, false)

        return MyViewHolder(view, viewType)
    }

    /**
     * The same File is checked twice: at bind time for the icons and again at tap time to pick a
     * menu, so a path replaced or removed in between changes the menu or hides it.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)
        val file = File(item?.path)


        //set text
        holder.text?.text = item?.label


        //set icons visibility
        holder.fileIconImageView?.visibility = if(file.isFile) View.VISIBLE else View.GONE
        holder.directoryIconImageView?.visibility = if(file.isDirectory) View.VISIBLE else View.GONE


        // Tagging on every bind keeps the position current when RecyclerView recycles the row for
        // another item.
        holder.view.tag = position
        holder.view.setOnClickListener { view ->
            val _item = items?.get(view?.tag as Int)
            listener.onItemClick( holder, view?.tag as Int, _item?.path, ACTION_DEFAULT)
        }


        //set export  menu
        holder.exportWavMenuImageButton?.tag = position
        holder.exportWavMenuImageButton?.setOnClickListener { view ->

            if(context!=null)
            {
                if(file.isFile)
                {
                    val popup = PopupMenu(context, view)
                    val inflater: MenuInflater = popup.menuInflater
                    inflater.inflate(R.menu.fragment_export_wav_file, popup.menu)
                    // Dismisses first, then reports, and returning true consumes the click even
                    // for an unmatched id.
                    popup.setOnMenuItemClickListener { item ->

                        // Respond to menu item click.
                        popup.dismiss()
                        val _item = items?.get(view?.tag as Int)
                        when (item.itemId) {
                            R.id.rename -> listener.onItemClick(holder, view?.tag as Int, _item?.path, ACTION_RENAME)
                            R.id.delete -> listener.onItemClick(holder, view?.tag as Int, _item?.path, ACTION_DELETE)
                        }
                        return@setOnMenuItemClickListener true
                    }
                    popup.show()
                }
                else if(file.isDirectory)
                {
                    val popup = PopupMenu(context, view)
                    val inflater: MenuInflater = popup.menuInflater
                    inflater.inflate(R.menu.fragment_export_wav_directory, popup.menu)
                    popup.setOnMenuItemClickListener { item ->

                        // Respond to menu item click.
                        popup.dismiss()
                        val _item = items?.get(view?.tag as Int)
                        when (item.itemId) {
                            R.id.rename -> listener.onItemClick(holder, view?.tag as Int, _item?.path, ACTION_RENAME)
                        }
                        return@setOnMenuItemClickListener true
                    }
                    popup.show()
                }

            }
        }


    }

    /**
     * Single sink for row actions, where path is null only when items is null.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, path: String?, action: Int)
    }

    class Item(val path: String, val label: String, val upFolder:Boolean)


    /**
     * Codes sent as action: 0 for a row tap, 1 for delete and 2 for rename, with no open action
     * here.
     */
    companion object
    {
        const val ACTION_DEFAULT = 0

        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
    }

}
