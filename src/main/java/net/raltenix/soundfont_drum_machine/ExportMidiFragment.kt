/*
 * Lets the user browse storage, choose a folder and a file name, and write the open project there
 * as a MIDI file. The starting folder comes from the path passed in the arguments, then from the
 * last folder saved in preferences, then from the external storage root. On start the list is
 * built, setDirPath opens that folder, the list scrolls to the passed file, and the inputs are
 * wired. Every later folder change also goes through setDirPath, which saves the preference,
 * rechecks the typed name and reloads the list. The Save and Replace buttons both call
 * exportProject, and the file check decides which of the two is shown.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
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
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ExportMidiFilesAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.PermissionsUtils
import java.io.File
import java.util.Locale

/**
 * State lives in fields shared by the lifecycle callbacks and click handlers; the view fields stay
 * null until onCreateView has run.
 */
class ExportMidiFragment : Fragment() {

    /**
     * Assigned in onCreate by casting the host activity. It supplies the project to export, the
     * app storage folders and the toolbar.
     */
    private var mActivity: MainActivity? = null
    private var rootView: View? = null

    /**
     * The external storage root, used as the fallback folder and as the "Default" entry in the
     * drive picker.
     */
    private var externalStorageFolder: File? = null
    /**
     * The folder whose contents are listed. The name check and the export both resolve the typed
     * name against it.
     */
    private var currentDirectory: File? = null

    /**
     * Built from the argument path. It is used only to prefill the name and to pick the row to
     * scroll to.
     */
    private var selectedFile: File? = null
    /**
     * Text placed in the name field when inputs are set up; it is empty when no path was passed.
     */
    private var fileNameNoExtension: String? = null

    // for adapter
    private var items = ArrayList<ExportMidiFilesAdapter.Item>()
    /**
     * Replaced by a new adapter on every list load rather than updated in place.
     */
    private var filesAdapter: ExportMidiFilesAdapter? = null
    private var mUpDirectoryAllowed: Boolean = false
    /**
     * Lower-cased file extensions that the list shows. It only ever holds the MIDI extension
     * resource.
     */
    private var allowedExtensions = ArrayList<String?>()

    // widgets
    private var filesRecyclerView: RecyclerView? = null
    private var fileNameEditText: EditText? = null
    /**
     * Only one of Replace and Save is visible at a time; checkFileExists toggles them and hides
     * both when the name is empty.
     */
    private var replaceButton: Button? = null
    private var saveButton: Button? = null
    /**
     * Panel that slides in from the bottom to pick a storage volume; its button container is
     * emptied and refilled each time it opens.
     */
    private var selectDriveLayout: View? = null
    private var selectDriveDrivesLayout: ViewGroup? = null

    private var menu: Menu? = null

    /**
     * One entry in the drive picker. The path can be null when the external storage root is
     * unknown.
     */
    inner class DriveData(var path: String?, var label: String)

    /**
     * Resolves the starting folder in priority order. Example: the argument
     * "/sdcard/Music/song.mid" gives currentDirectory "/sdcard/Music" and the initial name "song",
     * and no fallback is consulted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        externalStorageFolder = Environment.getExternalStorageDirectory()

        allowedExtensions.clear()
        allowedExtensions.add(getString(R.string.extension_mid))

        var directoryPath: String? = null

        /**
         * newInstance always sets arguments, but the path inside may be null.
         */
        if (arguments != null) {
            directoryPath = arguments!!.getString(ARG_FILE_PATH)
        }

        if (directoryPath != null) {
            selectedFile = File(directoryPath)
            currentDirectory = selectedFile!!.parentFile
        }

        /**
         * A saved folder that no longer exists is ignored here, so a stale preference falls
         * through to the storage root.
         */
        if (currentDirectory == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastDirectoryForExportMidiPathString = prefs.getString(activity?.getString(R.string.prefs_export_midi_last_folder_path), null)
            if (lastDirectoryForExportMidiPathString != null) {
                val lastDirectoryForExportMidiPath = File(lastDirectoryForExportMidiPathString)
                if (lastDirectoryForExportMidiPath.exists()) {
                    currentDirectory = lastDirectoryForExportMidiPath
                }
            }
        }

        if (currentDirectory == null) {
            if (externalStorageFolder != null) {
                currentDirectory = externalStorageFolder
            }
        }

        /**
         * nameWithoutExtension drops only the last extension, so "a.b.mid" prefills "a.b".
         */
        fileNameNoExtension = if (selectedFile != null) selectedFile!!.nameWithoutExtension else ""

        mActivity = activity as MainActivity?
    }

    /**
     * Builds the picker entries, with the "Default" root always first. Each app-specific folder
     * from getExternalFilesDirs is cut at "/Android" to get its volume root; for example
     * "/storage/card/Android/data/app/files" becomes "/storage/card". A root is kept only if it is
     * removable and does not start with the default root, compared case-insensitively.
     */
    private val storageDirectories: List<DriveData>
        get() {
            val drives: MutableList<DriveData> = ArrayList()
            drives.add(DriveData(externalStorageFolder?.path, "Default"))

            var dirs = ArrayList<String>()
            val files = mActivity?.getExternalFilesDirs(null) ?: arrayOf()
            val default = Environment.getExternalStorageDirectory().absolutePath
            for (file in files) {
                // getExternalFilesDirs can return null entries for volumes that are not available.
                if (file == null) continue
                val filePath = file.path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                if (!filePath.lowercase(Locale.ROOT)
                        .startsWith(default.lowercase(Locale.ROOT)) &&
                    Environment.isExternalStorageRemovable(file)
                ) dirs.add(filePath)
            }
            // The shell mount listing is consulted only when no removable volume was found above.
            if (dirs.isEmpty()) {
                val process: java.lang.Process
                var result: String? = ""
                val commands = arrayOfNulls<String>(0)
                try {
                    // The pipeline runs through a shell; any failure to start is caught below and
                    // leaves result empty.
                    process =
                        ProcessBuilder(*commands).command("sh", "-c", "mount | grep /dev/block/vold")
                            .redirectErrorStream(true).start()
                    // The output is read only after the process has ended. It is read in chunks of
                    // up to 1024 bytes and decoded with the default charset.
                    process.waitFor()
                    val `is` = process.inputStream
                    val buffer = ByteArray(1024)
                    var read = 0
                    while (`is`.read(buffer).also { read = it } != -1) {
                        result += String(buffer, 0, read)
                    }
                    `is`.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Parse output
                if (!result!!.trim().isEmpty()) {
                    val lines =
                        result.split("\n").dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    for (line in lines) {
                        val parts =
                            line.split(" ").dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        dirs.add(parts[2])
                    }
                }
            }
            // Volumes found here use their path as the button label too.
            for (dir in dirs) {
                drives.add(
                    DriveData(dir, dir)
                )
            }
            return drives
        }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds the create-folder and
     * select-drive actions. The views are looked up once and kept in fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        rootView = inflater.inflate(R.layout.fragment_export_midi, container, false)

        filesRecyclerView = rootView!!.findViewById(R.id.filesRecyclerView)
        saveButton = rootView!!.findViewById(R.id.saveButton)
        replaceButton = rootView!!.findViewById(R.id.replaceButton)
        fileNameEditText = rootView!!.findViewById(R.id.fileNameEditText)
        selectDriveLayout = rootView!!.findViewById(R.id.selectDriveLayout)
        selectDriveDrivesLayout = rootView!!.findViewById(R.id.selectDriveDrivesLayout)

        return rootView
    }

    /**
     * The order matters here. The list needs its layout manager before setDirPath loads it, the
     * scroll is posted so it runs after the list has laid out, and the inputs are wired last.
     */
    override fun onStart() {
        super.onStart()

        initItemList()

        setDirPath(currentDirectory?.path)

        // When no file was passed, the path is null and scrollTo falls back to the first row.
        filesRecyclerView?.post { scrollTo(selectedFile?.path) }

        setupInputs()
    }

    override fun onResume() {
        super.onResume()

        // The title is set on every resume, so it is restored when returning from another screen.
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.export_midi))
    }

    /**
     * Wires the up-row, the name field and the buttons, then sets the Save/Replace state for the
     * prefilled name.
     */
    private fun setupInputs() {
        val directoryUpLayout = rootView?.findViewById<View>(R.id.directoryUpLayout)
        directoryUpLayout?.setOnClickListener {
            // At the filesystem root there is no parent, so the tap does nothing.
            if (currentDirectory?.parentFile == null) return@setOnClickListener
            if (currentDirectory!!.parentFile!!.exists()) {
                if (currentDirectory!!.parentFile!!.canRead()) {
                    setDirPath(currentDirectory!!.parentFile!!.path)
                } else {
                    // An unreadable parent only shows a dialog with an OK button, and the folder
                    // stays unchanged.
                    AlertDialog.Builder(
                        requireContext()
                    )
                        .setTitle(R.string.file_dialog_directory_cannot_be_read)
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialogInterface, i -> }.show()
                }
            }
        }

        // The text is set before the watcher is added, so prefilling does not trigger it; the
        // check at the end covers the initial state.
        fileNameEditText?.setText(fileNameNoExtension)

        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each edit rechecks whether "<name>.mid" already exists in the current folder.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkFileExists()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Close
        rootView?.findViewById<Button>(R.id.closeButton)
            ?.setOnClickListener { mActivity?.supportFragmentManager?.popBackStack() }

        // Save
        rootView?.findViewById<Button>(R.id.saveButton)
            ?.setOnClickListener { exportProject() }

        // Replace
        replaceButton?.setOnClickListener { exportProject() }

        checkFileExists()
    }

    /**
     * Shows Replace when the target exists, Save when it does not, and neither when the name is
     * empty. Example: typing "beat" in a folder that holds beat.mid shows Replace and the "already
     * exists" error.
     */
    private fun checkFileExists() {
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isNotEmpty()) {
            // The target is built exactly as in exportProject, so the button shown matches the
            // file that would be written.
            val fileNameWithExtension = fileName + "." + getString(R.string.extension_mid)
            val destinationFile = File(currentDirectory?.path, fileNameWithExtension)

            if (destinationFile.exists()) {
                // File exists
                replaceButton?.visibility = View.VISIBLE
                saveButton?.visibility = View.GONE
                fileNameEditText?.error = getString(R.string.file_already_exists)
            } else {
                replaceButton?.visibility = View.GONE
                saveButton?.visibility = View.VISIBLE
                fileNameEditText?.error = null
            }
        } else {
            replaceButton?.visibility = View.GONE
            saveButton?.visibility = View.GONE
            fileNameEditText?.error = getString(R.string.no_file_name)
        }
    }

    /**
     * Keeps a reference to the inflated menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_save_project, menu)
        super.onCreateOptionsMenu(menu, inflater)

        this.menu = menu
    }

    /**
     * Create-folder opens a dialog for the current folder. Select-drive toggles the drive panel,
     * and any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_create_folder -> {
                FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
                return true
            }
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Initializes the Item List and associates adapter for RecyclerView
     */
    private fun initItemList() {
        // The layout manager must be set before the adapter can show rows.
        val linearLayoutManager =
            LinearLayoutManager(mActivity)
        filesRecyclerView?.layoutManager = linearLayoutManager
        refreshFileList()
    }

    /**
     * Sets the Current Path to
     * the desired directory and refreshes the RecyclerView
     *
     * @param directoryPath The directory to be set
     */
    private fun setDirPath(directoryPath: String?) {
        // The path is saved to preferences before its existence is checked. A missing folder is
        // therefore still stored, and onCreate discards it later. If the path does not exist, the
        // storage root is used instead. The header text, the name check and the list are updated
        // only when the resulting folder exists. A null path changes nothing.
        if (directoryPath != null) {
            currentDirectory = File(directoryPath)

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()
            editor.putString(getString(R.string.prefs_export_midi_last_folder_path), directoryPath)
            editor.apply()

            if (currentDirectory!!.exists()) {
                // Do nothing
            } else {
                currentDirectory = File(externalStorageFolder?.path)
            }
            if (currentDirectory!!.exists()) {
                rootView?.findViewById<TextView>(R.id.directoryUpTitle)?.text = currentDirectory!!.path
                mUpDirectoryAllowed = true
                checkFileExists()

                // Now try to refresh the files list
                loadFileList(currentDirectory!!.path)
            }
        }
    }

    /**
     * Reloads the current folder. It is called after delete, rename and a successful export so the
     * rows match the disk.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    /**
     * Loads the File list
     * from the given directory
     *
     * @param directoryPath The directory
     */
    private fun loadFileList(directoryPath: String?) {
        // A fresh list is made on each load, and scrollTo searches this field.
        items = ArrayList()

        val directory = File(directoryPath)
        // listFiles returns null for an unreadable folder; that case is treated like a missing
        // folder and gives an empty list.
        val itemsArray = if (directory.exists()) {
            directory.listFiles()
        } else {
            null
        }
        if (itemsArray != null) {
            // Sorted by File's natural ordering (by path), then split into folders first and
            // matching files second.
            itemsArray.sort()

            // First add subdirectories
            for (file in itemsArray) {
                if (file.isDirectory) {
                    items.add(ExportMidiFilesAdapter.Item(file.path, file.name, false))
                }
            }

            // Then add all files with valid extensions
            for (file in itemsArray) {
                if (file.isFile) {
                    // The extension is the text after the last dot, lower-cased. "Song.MID" yields
                    // "mid". A name with no dot, such as "readme", yields the whole name and so is
                    // filtered out.
                    val fileNameSplit =
                        file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val fileNameExtension = fileNameSplit[fileNameSplit.size - 1].lowercase(
                        Locale.ROOT
                    )
                    if (allowedExtensions.contains(fileNameExtension)) {
                        items.add(ExportMidiFilesAdapter.Item(file.path, file.name, false))
                    }
                }
            }
        }

        /*
         * Create the Adapter and define the onItemClickCallback to do the following
         */
        filesAdapter = ExportMidiFilesAdapter(
            requireContext(),
            items,
            object : ExportMidiFilesAdapter.MyOnItemClickListener {
                // clickType 0 opens the item, 1 deletes it and 2 renames it; any other value is
                // ignored.
                override fun onItemClick(
                    item: ExportMidiFilesAdapter.MyViewHolder,
                    position: Int,
                    path: String?,
                    clickType: Int
                ) {
                    if (path == null) return
                    when (clickType) {
                        // Open
                        0 -> {
                            val file = File(path)
                            // A folder is opened through setDirPath. A file copies its name
                            // without the last extension into the name field, which fires the
                            // watcher and usually shows Replace.
                            if (file.isDirectory) {
                                if (file.canRead()) {
                                    setDirPath(file.path)
                                } else {
                                    AlertDialog.Builder(
                                        requireContext()
                                    )
                                        .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                        .setPositiveButton(
                                            android.R.string.ok
                                        ) { dialogInterface, i -> }.show()
                                }
                            } else {
                                // File is not a directory so populate the EditText with the file name
                                fileNameEditText?.setText(removeExtension(file.name))
                            }
                        }
                        // Delete
                        1 -> {
                            // The list is reloaded when the dialog reports back, whatever the
                            // deletion result.
                            FragmentsUtils.showDeleteDialogFragment(
                                activity,
                                path,
                                object :
                                    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                    override fun onFileDeleted(fileDeleted: Boolean, path: String?) {
                                        refreshFileList()
                                    }
                                })
                        }
                        // Rename
                        2 -> {
                            // The list is reloaded when the rename dialog reports back, whatever
                            // its result.
                            FragmentsUtils.showRenameDialogFragment(
                                activity,
                                path,
                                object :
                                    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                    override fun onFileRenamed(
                                        fileRenamed: Boolean,
                                        path: String?
                                    ) {
                                        refreshFileList()
                                    }
                                })
                        }
                    }
                }
            })

        // Set the adapter for the RecyclerView;
        // refresh the view anyway to update items
        filesRecyclerView?.adapter = filesAdapter
        // Forces a redraw even though a new adapter was just attached.
        filesAdapter?.notifyDataSetChanged()
    }

    /**
     * Scrolls to the first row whose path matches. With no match, or a null path, it stays at
     * position 0.
     */
    private fun scrollTo(path: String?) {
        var selectedItem = 0
        for (i in items.indices) {
            val item = items[i]
            if (item.path == path) {
                selectedItem = i
                break
            }
        }

        filesRecyclerView?.scrollToPosition(selectedItem)
    }

    /**
     * The panel's current visibility decides whether the call opens or closes it.
     */
    private fun toggleSelectDriveLayout() {
        showSelectDriveLayout(selectDriveLayout?.visibility != View.VISIBLE)
    }

    /**
     * Opening rebuilds one button per volume, because the volume list is recomputed each time.
     * Closing plays the slide-out animation and hides the panel only when that animation ends.
     */
    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // delete the old views if any
            selectDriveDrivesLayout?.removeAllViews()

            val drivesData = storageDirectories

            for (driveData in drivesData) {
                val path = driveData.path
                val label = driveData.label

                val v = inflater.inflate(R.layout.fragment_export_midi_drive, selectDriveDrivesLayout, false) as Button

                            v.text = label
                v.setOnClickListener {
                    setDirPath(path)
                    // Opens the chosen volume first, then toggles the panel closed.
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }

                selectDriveDrivesLayout?.addView(v)
            }

            // The panel must be visible before the slide-in animation starts so the animation can
            // be seen.
            selectDriveLayout?.visibility =
                View.VISIBLE
            val slideInAnimation = AnimationUtils.loadAnimation(
                requireContext(),
                R.anim.slide_in_bottom
            )
            selectDriveLayout?.startAnimation(slideInAnimation)
        } else {
            // Closing does nothing unless the panel is showing, so repeated toggles do not replay
            // the animation.
            if (selectDriveLayout?.visibility ==
                View.VISIBLE
            ) {
                // the drives layout is visible, collapse it with animation
                val slideOutAnimation =
                    AnimationUtils.loadAnimation(
                        requireContext(),
                        R.anim.slide_out_bottom
                    )
                selectDriveLayout?.startAnimation(slideOutAnimation)
                slideOutAnimation.setAnimationListener(object :
                    Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    // Setting GONE only at the end keeps the panel drawn while it slides out.
                    override fun onAnimationEnd(animation: Animation) {
                        selectDriveLayout?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
    }

    /**
     * Writes the project to "<typed name>.mid" in the current folder. The target matches the one
     * checkFileExists tested, so Replace aims at the file reported as existing. On success the
     * list reloads to show the file. Without storage permission it only requests permission and
     * writes nothing, so the user has to tap again.
     */
    private fun exportProject() {

        Log.d("Volcano", "Volcano ExportMidiFragment::exportProject()")

        val storagePermissionGranted = PermissionsUtils.isStoragePermissionGranted(
            mActivity,
            -1,
            false
        )

        if (storagePermissionGranted) {
            val midExtension = getString(R.string.extension_mid)
            val fileName = fileNameEditText?.text.toString()
            val fileNameWithExtension = "$fileName.$midExtension"
            val destinationFile = File(currentDirectory?.path, fileNameWithExtension)
            Log.d("Volcano", "Volcano ExportMidiFragment::saveProject file.path: " + destinationFile.path)
            // Returns false when the export did not succeed, which selects the failure toast.
            val ret = MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, destinationFile.path)

            if (ret) {
                Toast.makeText(requireContext(), ("MIDI File Exported"), Toast.LENGTH_LONG).show()
                refreshFileList()
            } else {
                Toast.makeText(requireContext(), ("MIDI File not Exported"), Toast.LENGTH_LONG).show()
            }
        } else {
            PermissionsUtils.requestPermissionsStorage(mActivity)
        }
    }

    companion object {
        /**
         * Bundle key read in onCreate for the starting file path.
         */
        const val ARG_FILE_PATH = "file_path"

        const val TAG = "export_midi_fragment"

        /**
         * A null path is stored as is. The fragment then opens at the last saved folder or the
         * storage root, with an empty name.
         */
        fun newInstance(filePath: String?): ExportMidiFragment {
            val exportMidiFragment =
                ExportMidiFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            exportMidiFragment.arguments = args
            return exportMidiFragment
        }

        /**
         * Cuts at the last dot. "beat.mid" becomes "beat" and "a.b.mid" becomes "a.b". Null, a
         * one-character string and a name without a dot are returned unchanged, and ".mid" becomes
         * an empty string.
         */
        internal fun removeExtension(s: String?): String? {
            var s = s
            var separatorIndex = 0
            if (null == s || s.length <= 1) return s

            if (s.lastIndexOf(".").also { separatorIndex = it } < 0) return s

            s = s.substring(0, separatorIndex)

            return s
        }
    }
}
