/*
 * Lets the user browse folders on device storage and open a drum machine project file into the
 * host MainActivity. onCreate picks the starting folder, onResume builds the list, and
 * refreshProjectsList rebuilds the whole list and the menu after every change of folder or file.
 * currentDirectory and currentDirectoryType are the shared state: navigation, the menu and the
 * dialog callbacks write them, and refreshProjectsList reads them. Opening a project runs through
 * the adapter's click listener, an optional premium check, the activity's view model, and then a
 * pop of the back stack.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ProjectsAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModelProjectUtils

/**
 * Host activity must be a MainActivity, because onCreate casts activity to MainActivity? and a
 * different activity type throws ClassCastException there.
 */
class ProjectsFragment : androidx.fragment.app.Fragment() {
    companion object {
        const val ARGS_CURRENT_FILE_PATH = "currentFilePath"
        var TAG = "projects_fragment"

        var DIRECTORY_TYPE_USER = 0
        var DIRECTORY_TYPE_CATALOG = 1

        /**
         * The path is stored in the arguments bundle so that onCreate can read it back; a null
         * path makes onCreate fall back to the saved preference folder.
         */
        fun newInstance(currentFilePath: String?): ProjectsFragment {
            val projectsFragment = ProjectsFragment()
            val args = Bundle()
            args.putString(ARGS_CURRENT_FILE_PATH, currentFilePath)
            projectsFragment.arguments = args

            return projectsFragment
        }
    }

    private var rootView: View? = null
    private var barsRecyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Filled in onCreate with three extension strings and compared with File.extension, which is
     * the text after the last dot and has no dot of its own.
     */
    private var allowedExtensions: MutableList<String> = mutableListOf()
    /**
     * The folder currently listed; folder taps, the up row and the menu actions change it, each
     * followed by a refresh.
     */
    private var currentDirectory: java.io.File? = null
    /**
     * Switches between the user folder and the catalog folder; it decides which menu item shows,
     * the catalog flag on each list item, the premium check and whether the folder is remembered.
     */
    private var currentDirectoryType: Int? = DIRECTORY_TYPE_USER
    private var mActivity: MainActivity? = null
    /**
     * Null until onCreateOptionsMenu runs, so refreshMenu does nothing before the menu exists.
     */
    private var menu: Menu? = null

    /**
     * The start folder is picked in this order: the argument path, then the saved preference, then
     * the external storage root. For example, an argument "/sdcard/beats/song.x" that names an
     * existing file gives "/sdcard/beats". An argument path that is neither a file nor a directory
     * leaves currentDirectory null, so the next fallback applies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        allowedExtensions = mutableListOf()
        allowedExtensions.add(getString(R.string.project_file_extension))
        allowedExtensions.add(getString(R.string.project_file_extension_old))
        allowedExtensions.add(getString(R.string.project_file_extension_old2))
        mActivity = activity as MainActivity?

        val args: Bundle? = arguments
        args?.let { it ->
            val currentFilePath: String? = it.getString(ARGS_CURRENT_FILE_PATH)
            currentFilePath?.let {
                val currentFile = java.io.File(it)
                if (currentFile.isFile) {
                    currentDirectory = currentFile.parentFile
                } else if (currentFile.isDirectory) {
                    currentDirectory = currentFile
                }
            }
        }

        if (currentDirectory == null) {
            // get last opened path from preferences
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity as Context)
            val u = sharedPreferences.getString(activity?.getString(R.string.prefs_last_opened_user_project_folder_path), null)
            u?.let {
                val d = java.io.File(u)
                // A saved folder that has been deleted since it was stored is ignored.
                if (d.exists()) currentDirectory = d
            }
        }

        if (currentDirectory == null) {
            currentDirectory = android.os.Environment.getExternalStorageDirectory()
        }
    }

    /**
     * Only the views are kept here; the list is filled in onResume, so it is rebuilt every time
     * the screen comes back.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_projects, container, false)

        barsRecyclerView = rootView?.findViewById(R.id.barsRecyclerView)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        mActivity?.supportActionBar?.setTitle(R.string.open_project)
        mActivity?.supportActionBar?.subtitle = null

        // Sets the layout manager and loads the list on every resume, so changes made on other
        // screens show up.
        initProjectsList()

        // The up row does nothing at the filesystem root, where parentFile is null. An unreadable
        // parent shows a dialog and keeps the current folder.
        rootView?.findViewById<View?>(R.id.directoryUpLayout)?.setOnClickListener {
            val u = currentDirectory?.parentFile

            u?.let {
                if (u.exists()) {
                    if (u.canRead()) {
                        currentDirectory = u
                        refreshProjectsList()
                    } else {
                        AlertDialog.Builder(mActivity!!)
                                .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                .setPositiveButton(android.R.string.ok) { _, _ -> }
                                .show()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_projects, menu)
        super.onCreateOptionsMenu(menu, inflater)

        this.menu = menu

        refreshMenu()
    }

    /**
     * Catalog is the app's external files dir plus "/catalog/projects". The user action always
     * jumps to the storage root, not to the remembered folder.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentProjectsActionCatalog -> {
                val catalogFolderPath = "${mActivity?.getExternalFilesDir(null)?.toString()}/catalog/projects"
                currentDirectory = java.io.File(catalogFolderPath)
                currentDirectoryType = DIRECTORY_TYPE_CATALOG
                refreshProjectsList()
                return true
            }
            R.id.fragmentProjectsActionUser -> {
                currentDirectory = android.os.Environment.getExternalStorageDirectory()
                currentDirectoryType = DIRECTORY_TYPE_USER
                refreshProjectsList()
                return true
            }
            else -> return false
        }
    }

    /**
     * Only the item that switches to the other folder type is visible; a null type shows both.
     */
    private fun refreshMenu() {
        menu?.findItem(R.id.fragmentProjectsActionCatalog)?.let { it.isVisible = currentDirectoryType == null || currentDirectoryType != DIRECTORY_TYPE_CATALOG }
        menu?.findItem(R.id.fragmentProjectsActionUser)?.let { it.isVisible = currentDirectoryType == null || currentDirectoryType != DIRECTORY_TYPE_USER }
    }

    private fun initProjectsList() {
        // layout manager
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(mActivity as Context?)
        rootView?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.barsRecyclerView)?.layoutManager = layoutManager
        refreshProjectsList()
    }

    /**
     * Subfolders come first and project files second, and each group is sorted by path. For
     * example, a folder holding "drums/", "beats/" and "song.E", where E is an allowed extension,
     * lists beats, drums, song.E.
     */
    fun refreshProjectsList() {
        refreshMenu()

        rootView?.findViewById<TextView>(R.id.directoryUpTitle)?.text = currentDirectory?.path

        // listFiles returns null when the folder cannot be listed; files is then null and the list
        // is empty.
        val files1 = currentDirectory?.listFiles { dir, name -> java.io.File("${dir.path}/$name").isDirectory }
        files1?.sort()

        // A name without a dot has an empty extension and is always left out.
        val files2 = currentDirectory?.listFiles { dir, name -> java.io.File("${dir.path}/$name").let { it.extension.isNotEmpty() && allowedExtensions.contains(it.extension) } }
        files2?.sort()

        val files: Array<java.io.File>? = files1?.plus(files2 ?: arrayOf())

        val items: ArrayList<ProjectsAdapter.ProjectsAdapterFile> = arrayListOf()
        // Each item is marked true when the folder is the catalog.
        files?.iterator()?.forEach { items.add(ProjectsAdapter.ProjectsAdapterFile(it, currentDirectoryType == DIRECTORY_TYPE_CATALOG)) }

        // A new adapter and listener are created on each refresh, so the callbacks always see the
        // current folder type.
        barsRecyclerView?.adapter = ProjectsAdapter(
                context = mActivity,
                items = items,
                listener = object : ProjectsAdapter.MyOnItemClickListener {
                    override fun onItemClick(item: ProjectsAdapter.MyViewHolder, path: String?, action: Int) {
                        path?.let {
                            when (action) {
                                // Rename, move and delete each reload the list when their dialog
                                // reports back, whatever the result flag says.
                                ProjectsAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(activity, path, object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                    override fun onFileRenamed(fileRenamed: Boolean, path: String?) {
                                        refreshProjectsList()
                                    }
                                })

                                ProjectsAdapter.ACTION_MOVE -> FragmentsUtils.showMoveFileDialogFragment(activity, path, object : MoveFileDialogFragment.MoveFileDialogFragmentListener {
                                    override fun onFileMoved(fileMoved: Boolean, dstPath: String?) {
                                        refreshProjectsList()
                                    }
                                })

                                ProjectsAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(activity, path, object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                    override fun onFileDeleted(fileDeleted: Boolean, path: String?) {
                                        refreshProjectsList()
                                    }
                                })

                                // A tap on a folder enters it; a tap on a file tries to load it as
                                // a project.
                                ProjectsAdapter.ACTION_DEFAULT -> {
                                    val file = java.io.File(path)

                                    if (file.isDirectory) {
                                        if (file.canRead()) {
                                            currentDirectory = file
                                            refreshProjectsList()
                                        } else {
                                            AlertDialog.Builder(mActivity!!)
                                                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                                                    .show()
                                        }
                                    } else if (file.isFile) {
                                            // User files open directly; catalog files need the
                                            // premium check to pass, otherwise the purchase dialog
                                            // is shown.
                                            if (currentDirectoryType == null || currentDirectoryType != DIRECTORY_TYPE_CATALOG || MainActivityInAppUtils.premium(activity)) {
                                                    val project = MainActivityViewModelProjectUtils.getProject(mActivity as Context?, file)

                                                    // When getProject returns null, the elvis branch
                                                    // shows a "Project is null" toast and nothing is
                                                    // loaded.
                                                    project?.let {
                                                        var filePath = file.path

                                                        // For catalog projects null is passed as the path,
                                                        // while the file name is still passed on.
                                                        if (currentDirectoryType != null && currentDirectoryType == DIRECTORY_TYPE_CATALOG)
                                                                filePath = null

                                                    // Comparing with true turns a null activity or view
                                                    // model into a failed load.
                                                    val projectLoaded = mActivity?.viewModel?.loadProject(
                                                        project,
                                                        filePath,
                                                        file.name
                                                    ) == true

                                                        if (projectLoaded) {
                                                            // The folder (and the project path the save screen
                                                            // starts from) is remembered only after a successful
                                                            // load from the user folder. onCreate reads this
                                                            // preference back when no start path was passed in.
                                                            if (currentDirectoryType != null && currentDirectoryType == DIRECTORY_TYPE_USER) {
                                                                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity as Context)
                                                                val editor = sharedPreferences.edit()
                                                                editor.putString(activity?.getString(R.string.prefs_last_opened_user_project_folder_path), currentDirectory?.path)
                                                                editor.putString(activity?.getString(R.string.prefs_last_loaded_project_path), file.path)
                                                                editor.apply()
                                                            }
                                                            // After a successful load the fragment removes
                                                            // itself, going back to the previous screen.
                                                            mActivity?.supportFragmentManager?.popBackStack()
                                                        } else {
                                                            // On a failed load the fragment stays open on the
                                                            // same folder.
                                                            android.widget.Toast.makeText(mActivity as Context, "Project not loaded", android.widget.Toast.LENGTH_LONG).show()
                                                        }
                                                    }
                                                            ?: android.widget.Toast.makeText(mActivity as Context, "Project is null", android.widget.Toast.LENGTH_LONG).show()
                                                } else {
                                                    FragmentsUtils.showPurchaseDialogFragment(mActivity,
                                                        activity?.getString(R.string.premium_message_catalog)
                                                    )
                                            }
                                        } else {
                                                // Reached when the path is neither a folder nor a
                                                // file, for example when it was removed after the
                                                // list was built.
                                                android.widget.Toast.makeText(mActivity as Context, "Item is not a directory, neither a file...", android.widget.Toast.LENGTH_LONG).show()
                                            }
                                        }
                            }
                        }
                    }
                }
        )
    }
}
