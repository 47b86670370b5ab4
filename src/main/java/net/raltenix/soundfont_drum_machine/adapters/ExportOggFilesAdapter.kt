/*
 * Fills a RecyclerView with rows for a list of paths, each showing its label and a file or folder
 * icon chosen by what the path is on disk. Row taps and popup menu choices do no file work here.
 * Each one is forwarded to the one MyOnItemClickListener with the holder, the position stored in
 * the view's tag, the item's path and an action code. Files offer open, rename and delete, while
 * directories offer only rename.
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
 * Context may be null, and without it the menu button shows nothing.
 */
class ExportOggFilesAdapter(context: Context?, private val items: ArrayList<Item>?, private val listener: MyOnItemClickListener): RecyclerView.Adapter<ExportOggFilesAdapter.MyViewHolder>() {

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
     * isFile and isDirectory query the disk on each call, so the icons reflect the path when it is
     * bound, while the menu branch below is chosen again when the button is tapped.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)
        val file = File(item?.path)


        //set text
        holder.text?.text = item?.label


        //set icons visibility
        holder.fileIconImageView?.visibility = if(file.isFile) View.VISIBLE else View.GONE
        // A path that is neither a file nor a directory, for example one removed since the list
        // was built, gets no icon.
        holder.directoryIconImageView?.visibility = if(file.isDirectory) View.VISIBLE else View.GONE


        // Handlers read the position from the tag, which each bind overwrites, so a recycled row
        // reports the position it was last bound to.
        holder.view.tag = position
        holder.view.setOnClickListener { view ->
            val _item = items?.get(view?.tag as Int)
            listener.onItemClick( holder, view?.tag as Int, _item?.path, ACTION_DEFAULT)
        }


        //set export  menu
        holder.exportWavMenuImageButton?.tag = position
        // No popup appears when context is null or when the path is now neither a file nor a
        // directory.
        holder.exportWavMenuImageButton?.setOnClickListener { view ->

            if(context!=null)
            {
                if(file.isFile)
                {
                    val popup = PopupMenu(context, view)
                    val inflater: MenuInflater = popup.menuInflater
                    inflater.inflate(R.menu.fragment_export_ogg_file, popup.menu)
                    // The popup is dismissed before the callback, and true is returned even for
                    // ids not matched below, which then produce no callback.
                    popup.setOnMenuItemClickListener { item ->

                        // Respond to menu item click.
                        popup.dismiss()
                        val _item = items?.get(view?.tag as Int)
                        when (item.itemId) {
                            R.id.open -> listener.onItemClick(holder, view?.tag as Int, _item?.path, ACTION_OPEN)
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

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, position: Int, path: String?, action: Int)
    }

    class Item(val path: String, val label: String, val upFolder:Boolean)


    /**
     * Action codes for onItemClick: 0 for a plain row tap, 3 for open, 1 for delete and 2 for
     * rename.
     */
    companion object
    {
        const val ACTION_DEFAULT = 0

        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2

        const val ACTION_OPEN = 3
    }

}
