/*
 * Shows a list of files and folders as rows with a folder or file icon and the name, and passes
 * row taps and popup-menu choices to a listener as the file's path plus an action code. Each bind
 * stores the path in the row's and menu button's tags, and the click lambdas read it back from the
 * clicked view. Regular files get a menu with delete, rename and move, directories get only
 * rename, and entries flagged as from the catalog have no menu button.
 */
package net.raltenix.soundfont_drum_machine.adapters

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

import net.raltenix.soundfont_drum_machine.R

class ProjectsAdapter(
    val context: Context?,
    private val items: ArrayList<ProjectsAdapterFile>?,
    private val listener: MyOnItemClickListener
) : RecyclerView.Adapter<ProjectsAdapter.MyViewHolder>() {

    /**
     * Action codes passed as the third argument of onItemClick to tell the listener which
     * operation was chosen; ACTION_DEFAULT is a plain tap on the row.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.fragment_project_project_adapter_item, parent, false)
        return MyViewHolder(v, viewType)
    }

    // replace the contents of a view
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // With a null list both the entry and the file are null here, so the safe calls below hide
        // both icons and leave the title null.
        val projectsAdapterFile = items?.get(position)
        val file = projectsAdapterFile?.file

        // java.io.File reports false for both isDirectory and isFile when the path does not exist,
        // so a missing file hides both icons.
        holder.folderImage?.visibility =
            if (file != null && file.isDirectory) View.VISIBLE else View.GONE
        // The accessibility text joins the localized directory label and the file name through the
        // separator_string_dash_string format resource; it is null without a context.
        holder.folderImage?.contentDescription =
            if (context != null) context!!.getString(
                R.string.separator_string_dash_string,
                context!!.getString(R.string.file_dialog_directory),
                file?.name
            ) else null

        holder.fileImage?.visibility =
            if (file != null && file.isFile) View.VISIBLE else View.GONE
        holder.fileImage?.contentDescription =
            if (context != null) context!!.getString(
                R.string.separator_string_dash_string,
                context!!.getString(R.string.file_dialog_file),
                file?.name
            ) else null

        holder.titleView?.text = file?.name

        // The path travels in the view tag, so the click lambda hands the listener whatever path
        // the holder was last bound with.
        holder.view?.tag = file?.path
        holder.view?.setOnClickListener { view ->
            listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
        }

        holder.menuImageButton?.tag = file?.path
        // Catalog entries hide the menu button, which leaves the row tap as their only action.
        holder.menuImageButton?.visibility =
            if (projectsAdapterFile != null && projectsAdapterFile.fromCatalog) View.GONE else View.VISIBLE
        holder.menuImageButton?.setOnClickListener { view ->
            if (context != null) {
                // The file type is checked again on the filesystem at click time; if the path is
                // then neither a file nor a directory, no menu appears.
                if (file != null && file.isFile) {
                    val popup = PopupMenu(context, view)
                    popup.menuInflater.inflate(R.menu.fragment_projects_project, popup.menu)
                    // The popup is dismissed before dispatching, and returning true marks the menu
                    // click as handled for any item id.
                    popup.setOnMenuItemClickListener { menuItem ->
                        popup.dismiss()
                        when (menuItem.itemId) {
                            R.id.delete -> {
                                listener.onItemClick(holder, view?.tag as String?, ACTION_DELETE)
                            }
                            R.id.rename -> {
                                listener.onItemClick(holder, view?.tag as String?, ACTION_RENAME)
                            }
                            R.id.move -> {
                                listener.onItemClick(holder, view?.tag as String?, ACTION_MOVE)
                            }
                        }
                        true
                    }
                    popup.show()
                } else if (file != null && file.isDirectory) {
                    val popup = PopupMenu(context, view)
                    popup.menuInflater.inflate(R.menu.fragment_projects_directory, popup.menu)
                    popup.setOnMenuItemClickListener { menuItem ->
                        popup.dismiss()
                        when (menuItem.itemId) {
                            R.id.rename -> {
                                listener.onItemClick(holder, view?.tag as String?, ACTION_RENAME)
                            }
                        }
                        true
                    }
                    popup.show()
                }
            }
        }
    }

    /**
     * path is the tag read from the clicked view and may be null; action is one of the ACTION_
     * constants above.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }

    /**
     * Views are looked up once per holder; an id absent from the layout leaves that field null,
     * and its bind steps are then skipped by the safe calls.
     */
    class MyViewHolder (val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)
    }

    /**
     * fromCatalog only controls whether the row shows its options menu button.
     */
    class ProjectsAdapterFile(val file: File, val fromCatalog: Boolean)
}
