/*
 * Shows a save screen where the user browses folders, picks or types a project file name, and
 * hands the resulting file to the activity's view model to save. onCreate chooses the starting
 * directory and initial name, onCreateView binds the views and listeners, and onStart lists that
 * directory and scrolls to the selected file. setDirPath is the single navigation step used by the
 * up row, list clicks and drive buttons: it moves currentDirectory, refreshes the header, the
 * save/replace buttons and the list. currentDirectory is shared state that decides where files are
 * listed, checked for existence, created and saved.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.PermissionsUtils
import java.io.File
import java.util.Arrays

class SaveProjectFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * One list row: the path to open or inspect, the title shown, and a flag that makes the
     * adapter draw an up-arrow icon; loadFileList passes false for every row it builds.
     */
    inner class MyFile(val path: String, val title: String, val upFolder: Boolean)

    /**
     * A drive button's target path and label; the path is null when externalStorageFolder is null.
     */
    inner class DriveData(var path: String?, var label: String)

    private var mActivity: MainActivity? = null

    private var rootView: View? = null

    /**
     * Built from the fragment argument; its parent becomes the starting directory, and its row is
     * highlighted and scrolled to.
     */
    private var selectedFile: File? = null

    /**
     * Directory being listed; also the folder a save writes into and where name clashes are
     * checked.
     */
    private var currentDirectory: File? = null

    private var directoryUpTitle: TextView? = null
    private var mUpDirectoryAllowed = false

    private var fileNameEditText: EditText? = null
    private var filesListView: ListView? = null

    private var saveButton: Button? = null
    private var replaceButton: Button? = null

    private var closeButton: Button? = null

    private var menu: Menu? = null

    private var selectDriveLayout: ViewGroup? = null

    private var selectDriveDrivesLayout: ViewGroup? = null

    private var externalStorageFolder: File? = null

    /**
     * Initial text of the name field: the selected file's name minus its extension, or empty.
     */
    private var fileNameNoExtension: String? = ""

    /**
     * Filled in onCreate; rows are matched against the lowercased extension, so only lowercase
     * entries can match.
     */
    private var allowedExtensions: ArrayList<String> = ArrayList()

    /**
     * Backing list of the current adapter, replaced on each load; onItemClick and scrollTo index
     * it by adapter position.
     */
    private var mItems: ArrayList<MyFile> = ArrayList()

    /**
     * Returns the default storage root first, labelled "Default", followed by each removable root
     * found; removable roots use their path as label.
     */
    private fun getStorageDirectories(): List<DriveData> {
        val data = ArrayList<DriveData>()
        data.add(DriveData(externalStorageFolder?.path, "Default"))
        val removableStorageDirs = ArrayList<String>()
        val externalFilesDirs: Array<File?> = mActivity?.getExternalFilesDirs(null) ?: arrayOf()
        val primaryStorageDir = Environment.getExternalStorageDirectory().absolutePath
        // This puts all the removable storage dirs into removableStorageDirs
        for (file in externalFilesDirs) {
            if (file != null) {
                // Keeps the part before the first "/Android", e.g.
                // "/storage/card1/Android/data/app/files" gives "/storage/card1".
                val storageRoot = file.path.split("/Android").dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]
                // Skips roots under primary storage, compared case-insensitively, and roots the
                // platform does not report as removable.
                if (!storageRoot.lowercase().startsWith(primaryStorageDir.lowercase()) &&
                    Environment.isExternalStorageRemovable(file)
                ) {
                    removableStorageDirs.add(storageRoot)
                }
            }
        }
        // The mount table is read only when the app-specific directories yielded no removable
        // root.
        if (removableStorageDirs.isEmpty()) {
            // Fall back to parsing the mounted vold block devices
            val procMounts = StringBuilder()
            try {
                // The pipeline runs through a shell, as "mount" piped into "grep".
                val process = ProcessBuilder(*arrayOf<String>()).command("sh", "-c", "mount | grep /dev/block/vold")
                    .redirectErrorStream(true).start()
                // Waits for the shell to exit, then drains its merged output in 1024-byte chunks.
                process.waitFor()
                val inputStream = process.inputStream
                val buffer = ByteArray(1024)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    procMounts.append(String(buffer, 0, len))
                }
                inputStream.close()
            } catch (e: Exception) {
                // Any failure here is only printed; procMounts stays empty and no extra drives are
                // added.
                e.printStackTrace()
            }
            if (procMounts.toString().trim { it <= ' ' }.isNotEmpty()
            ) {
                val sdLines = procMounts.toString().split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
                for (line in sdLines) {
                    val pathsInOrder = line.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Takes the third space-separated field of each line, e.g. "dev on /mnt/x type
                    // vfat" yields "/mnt/x".
                    removableStorageDirs.add(pathsInOrder[2])
                }
            }
        }
        for (path in removableStorageDirs) {
            data.add(DriveData(path, path))
        }
        return data
    }

    /**
     * The starting directory is chosen in order: parent of the argument path, then the folder of
     * the last loaded project, then the external storage root.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        externalStorageFolder = Environment.getExternalStorageDirectory()

        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.project_file_extension))
        allowedExtensions.add(getString(R.string.project_file_extension_old))
        allowedExtensions.add(getString(R.string.project_file_extension_old2))

        if (arguments != null) {
            val selectedPath = arguments?.getString(ARG_FILE_PATH)
            if (selectedPath != null) {
                selectedFile = File(selectedPath)
                // A path with no parent leaves currentDirectory null, so the preference fallback
                // below still applies.
                currentDirectory = selectedFile!!.parentFile
            }
        }

        if (currentDirectory == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastLoadedProjectPath = prefs.getString(
                activity?.getString(R.string.prefs_last_loaded_project_path),
                null
            )
            if (lastLoadedProjectPath != null) {
                val file = File(lastLoadedProjectPath)
                // The remembered project is used only if it still exists, so a deleted project
                // does not lead to a dead folder.
                if (file.exists()) {
                    currentDirectory = file.parentFile
                }
            }
        }

        if (currentDirectory == null) {
            currentDirectory = externalStorageFolder
        }
        fileNameNoExtension = if (selectedFile != null) {
            selectedFile!!.nameWithoutExtension
        } else {
            ""
        }

        // Stored for drive lookup, permission checks, saving and closing; stays null if the host
        // is absent.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed for onCreateOptionsMenu to be called, which adds the create-folder and
        // select-drive actions.
        setHasOptionsMenu(true)
        val supportActionBar = (activity as MainActivity?)?.supportActionBar
        supportActionBar?.setTitle(R.string.save_project)
        supportActionBar?.subtitle = null
        rootView = inflater.inflate(R.layout.fragment_save_project, container, false)
        directoryUpTitle = rootView?.findViewById<TextView>(R.id.directoryUpTitle)
        filesListView = rootView?.findViewById<ListView>(R.id.filesListView)
        fileNameEditText = rootView?.findViewById<EditText>(R.id.fileNameEditText)
        closeButton = rootView?.findViewById<Button>(R.id.closeButton)
        saveButton = rootView?.findViewById<Button>(R.id.saveButton)
        replaceButton = rootView?.findViewById<Button>(R.id.replaceButton)
        selectDriveLayout = rootView?.findViewById<ViewGroup>(R.id.selectDriveLayout)
        selectDriveDrivesLayout = rootView?.findViewById<ViewGroup>(R.id.selectDriveDrivesLayout)
        // Runs after every view is looked up, since the listeners and the initial name check use
        // them.
        setupInputs()
        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Re-lists on every start, so folders created or files saved while the fragment was
        // stopped appear.
        setDirPath(currentDirectory?.path)

        // Posted so the selection is applied after the list has taken the adapter set by
        // setDirPath.
        filesListView?.post { scrollTo(selectedFile?.path) }
    }

    private fun setupInputs() {
        // Climbs one level only when a parent exists; at the filesystem root the click does
        // nothing, and an unreadable parent shows a dialog instead.
        rootView?.findViewById<View>(R.id.directoryUpLayout)?.setOnClickListener {
            if (currentDirectory?.parentFile?.exists() == true) {
                if (currentDirectory?.parentFile?.canRead() == true) {
                    setDirPath(currentDirectory?.parentFile?.path)
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.file_dialog_directory_cannot_be_read)
                        .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int -> }
                        .show()
                }
            }
        }


        fileNameEditText?.setText(fileNameNoExtension)
        // Each keystroke rechecks whether the typed name clashes, switching between the save and
        // replace buttons.
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkFileExists()
            }

            override fun afterTextChanged(s: Editable) {}
        })


        closeButton?.setOnClickListener {
            mActivity?.supportFragmentManager?.popBackStack()
        }

        saveButton?.setOnClickListener {
            saveProject()
        }

        // Replace and save both call saveProject; only which of the two is visible differs.
        replaceButton?.setOnClickListener {
            saveProject()
        }

        // Sets the initial button state for the prefilled name.
        checkFileExists()
    }

    /**
     * Only the current extension is checked, e.g. "beat" looks for "beat." plus that extension in
     * currentDirectory; a file with an older extension does not count as a clash.
     */
    private fun checkFileExists() {
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isNotEmpty()) {
            val extension = getString(R.string.project_file_extension)
            val fullFileName = "$fileName.$extension"
            val fileExists = File(
                currentDirectory?.path, fullFileName
            ).exists()
            if (fileExists) {
                replaceButton?.visibility = View.VISIBLE
                saveButton?.visibility = View.GONE
                fileNameEditText?.error = getString(R.string.file_already_exists)
            } else {
                replaceButton?.visibility = View.GONE
                saveButton?.visibility = View.VISIBLE
                fileNameEditText?.error = null
            }
        } else {
            // With an empty name both buttons are hidden, so nothing can be saved until a name is
            // typed.
            replaceButton?.visibility = View.GONE
            saveButton?.visibility = View.GONE
            fileNameEditText?.error = getString(R.string.no_file_name)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_save_project, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_folder -> {
                // The new folder is made inside currentDirectory.
                FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
                true
            }

            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A null path is ignored; a missing folder falls back to the external storage root, and the
     * view is updated only if that root exists.
     */
    private fun setDirPath(dirPath: String?) {
        if (dirPath != null) {
            currentDirectory = File(dirPath)
            if (!currentDirectory!!.exists()) {
                currentDirectory = File(externalStorageFolder?.path)
            }
            if (currentDirectory != null) {
                if (currentDirectory!!.exists()) {
                    directoryUpTitle?.text = currentDirectory?.path
                    mUpDirectoryAllowed = true
                    // Runs after currentDirectory changes so the clash check looks in the new
                    // folder.
                    checkFileExists()
                    loadFileList(currentDirectory?.path)
                }
            }
        }
    }

    /**
     * Re-lists currentDirectory without touching the header or buttons.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    /**
     * Lists directories first, then files whose extension is allowed; each group follows File's
     * natural path order.
     */
    private fun loadFileList(dirPath: String?) {
        mItems = ArrayList()
        val directory = File(dirPath)
        // A missing or unlistable directory yields an empty list, but the adapter is still
        // replaced so stale rows disappear.
        val filesPaths = if (directory.exists()) directory.listFiles() else null
        if (filesPaths != null) {
            Arrays.sort(filesPaths)
            for (filePath in filesPaths) {
                if (filePath.isDirectory) {
                    mItems.add(
                        MyFile(
                            filePath.path,
                            filePath.name, false
                        )
                    )
                }
            }
            for (filePath in filesPaths) {
                if (filePath.isFile) {
                    val fileName = filePath.name
                    val fileNameSplit =
                        fileName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The extension is the text after the last dot, e.g. "a.b.c" gives "c"; a name
                    // without a dot is compared whole and so is usually left out.
                    val fileExtension = fileNameSplit[fileNameSplit.size - 1].lowercase()
                    if (allowedExtensions.contains(
                            fileExtension
                        )
                    ) {
                        mItems.add(
                            MyFile(
                                filePath.path,
                                filePath.name, false
                            )
                        )
                    }
                }
            }
        }

        // A fresh adapter on mItems each load keeps adapter positions aligned with mItems for
        // onItemClick.
        val adapter: ListAdapter = FilesAdapter(requireContext(), mItems)
        filesListView?.adapter = adapter
        filesListView?.onItemClickListener = this
    }

    /**
     * Directories are opened if readable; tapping a file copies its name without extension into
     * the field, which through the TextWatcher shows the replace button when a file with the
     * current extension exists.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val file = File(mItems[position].path)
        if (file.isDirectory) {
            if (file.canRead()) {
                setDirPath(mItems[position].path)
            } else {
                AlertDialog.Builder(
                    requireContext()
                )
                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog: DialogInterface?, which: Int -> }.show()
            }
        } else {
            fileNameEditText?.setText(removeExtension(file.name))
        }
    }

    /**
     * Recycles convertView and picks an icon and tint per row: allowed project files in accent,
     * other files in the default color, folders in folder color or danger when unreadable.
     */
    private inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) :
        ArrayAdapter<MyFile>(context, 0, files) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.fragment_save_project_file, parent, false)
            val item: MyFile? = getItem(position)
            val iconView = view.findViewById<ImageView>(R.id.iconImageView)
            val textView = view.findViewById<TextView>(R.id.text)

            if (item != null) {
                val file = File(item.path)
                textView?.text = item.title

                if (!file.isDirectory) {
                    val extension = getExtension(file.name)
                    iconView?.setImageResource(R.drawable.icon_app_ffffff)
                    // getExtension returns null for a one-character name or a name without a dot,
                    // and such a row gets the default color.
                    if (extension != null && allowedExtensions.contains((extension.lowercase()))
                    ) {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.accent
                            )
                        )
                    } else {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textDefault
                            )
                        )
                    }
                } else if (item.upFolder) {
                    // Up rows use an arrow icon, tinted danger when the target cannot be read.
                    iconView?.setImageResource(R.drawable.file_dialog_icon_arrow_up)
                    if (!file.canRead()) {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.danger
                            )
                        )
                    } else {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textDefault
                            )
                        )
                    }
                } else {
                    iconView?.setImageResource(R.drawable.file_dialog_icon_folder)
                    if (!file.canRead()) {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.danger
                            )
                        )
                    } else {
                        iconView?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.folder
                            )
                        )
                    }
                }
                // Marks the row of the file passed in the arguments with accent text and the
                // selected state.
                if (item.path == selectedFile?.path) {
                    textView?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.accent
                        )
                    )
                    view.isSelected = true
                    iconView?.isSelected = true
                    textView?.isSelected = true
                } else {
                    textView?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.textDefault
                        )
                    )
                }
            }
            return view
        }
    }

    /**
     * An unknown or null path gives index -1, which falls back to the top of the list.
     */
    private fun scrollTo(filePath: String?) {
        val index = mItems.indexOfFirst { it.path == filePath }
        filesListView?.setSelection(if (index >= 0) index else 0)
    }

    private fun toggleSelectDriveLayout() {
        // Opens the panel when it is not visible, otherwise closes it.
        showSelectDriveLayout(selectDriveLayout?.visibility != View.VISIBLE)
    }

    /**
     * Opening rebuilds one button per storage root each time so the list reflects current drives,
     * then slides the panel in.
     */
    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val inflater =
                mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            selectDriveDrivesLayout?.removeAllViews()
            val storageDrives = getStorageDirectories()
            for (drive in storageDrives) {
                val path = drive.path
                val label = drive.label
                val view = inflater.inflate(R.layout.fragment_save_project_drive, selectDriveDrivesLayout, false) as Button
                view.text = label
                view.setOnClickListener {
                    // Navigates first, then toggles, which closes the panel because it is visible
                    // at that point.
                    setDirPath(path)
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }
                selectDriveDrivesLayout?.addView(view)
            }
            selectDriveLayout?.visibility = View.VISIBLE
            val hide = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom)
            selectDriveLayout?.startAnimation(hide)
        } else {
            // Closing does nothing if the panel is already hidden; otherwise it slides out and
            // becomes GONE only when the animation ends, so the slide stays visible.
            if (selectDriveLayout?.visibility == View.VISIBLE) {
                val hide = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom)
                selectDriveLayout?.startAnimation(hide)
                hide.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(arg0: Animation) {
                        selectDriveLayout?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
    }

    /**
     * Without storage permission it only requests it and does not save; the user must press again
     * afterwards.
     */
    private fun saveProject() {
        Log.d("Volcano", "Volcano SaveProjectFragment::saveProject")
        if (PermissionsUtils.isStoragePermissionGranted(mActivity, -1, false)) {
            // Always appends the current extension, e.g. typing "beat" saves "beat." plus that
            // extension inside currentDirectory.
            val fileName = "${fileNameEditText?.text}.${getString(R.string.project_file_extension)}"
            val file = File(currentDirectory?.path, fileName)
            Log.d("Volcano", "Volcano SaveProjectFragment::saveProject file.path: ${file.path}")
            // On success the fragment closes itself; on failure it stays open so the user can
            // change folder or name.
            if (mActivity?.viewModel?.saveProject(file, true) == true) {
                Toast.makeText(requireContext(), "File saved", Toast.LENGTH_LONG).show()
                mActivity?.supportFragmentManager?.popBackStack()
            } else {
                Toast.makeText(requireContext(), "File not saved", Toast.LENGTH_LONG).show()
            }
        } else {
            PermissionsUtils.requestPermissionsStorage(mActivity)
        }
    }

    companion object {
        const val TAG = "save_project_fragment"
        const val ARG_FILE_PATH = "file_path"

        /**
         * A null path is stored as is, so onCreate falls back to the remembered or default folder.
         */
        fun newInstance(filePath: String?): SaveProjectFragment {
            val fragment = SaveProjectFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns the text after the last dot, or null for null, single-character or dotless
         * names, e.g. "a.b" gives "b", ".x" gives "x" and "name." gives an empty string.
         */
        internal fun getExtension(fileName: String?): String? {
            if (fileName != null &&
                fileName.length > 1 &&
                fileName.lastIndexOf(".") >= 0
            ) {
                return fileName.substring(fileName.lastIndexOf(".") + 1)
            }
            return null
        }

        /**
         * Cuts at the last dot, e.g. "a.b.c" gives "a.b" and ".x" gives an empty name; names
         * without a dot, single characters and null come back unchanged.
         */
        internal fun removeExtension(fileName: String?): String? {
            if (fileName != null &&
                fileName.length > 1 &&
                fileName.lastIndexOf(".") >= 0
            ) {
                return fileName.substring(0, fileName.lastIndexOf("."))
            }
            return fileName
        }
    }
}
