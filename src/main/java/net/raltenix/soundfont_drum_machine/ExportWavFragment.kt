/*
 * Lets the user pick a folder and a file name, then exports the current project as a WAV file into
 * that folder. onCreate chooses the starting folder: first the parent of the argument file, then
 * the last folder saved in preferences if it still exists, then the external storage root. onStart
 * loads the list, applies the folder and wires the inputs. setDirPath is the usual way the folder
 * changes; it saves the path, updates the header, rechecks the typed name and reloads the list.
 * Export runs on a background thread that writes a temporary MIDI file, passes it to the synth
 * service and reports back on the main thread through exportFinished.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.DialogInterface
import android.os.Build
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ExportWavFilesAdapter
import net.raltenix.soundfont_drum_machine.adapters.ExportWavFilesAdapter.Item
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ExportWavFragment: Fragment() {
    /**
     * Pairs a drive root path with the label shown on its button; the path is null when
     * externalStorageFolder is unset.
     */
    inner class DriveData(var path: String?, var label: String)

    // fragment needs main activity
    private var mActivity: MainActivity? = null

    private var menu: Menu? = null
    /**
     * Set only from the argument path; the file does not need to exist. Its parent sets the
     * starting folder, its name fills the name field, and onStart scrolls the list to it.
     */
    private var selectedFile: File? = null
    /**
     * Initial text of the name field; it stays empty when no argument file was given.
     */
    private var fileNameNoExtension: String = ""
    /**
     * Folder that is listed, checked for name clashes and written to by the export.
     */
    private var currentDirectory: File? = null
    private var externalStorageFolder: File? = null
    /**
     * Holds only the WAV extension resource; loadFileList compares each file's lowercased last dot
     * part against it.
     */
    private var allowedExtensions = ArrayList<String?>()
    private var mUpDirectoryAllowed: Boolean = false
    /**
     * Replaced with a new list on every load; scrollTo searches this list by path.
     */
    private var items = ArrayList<Item>()
    private var filesAdapter: ExportWavFilesAdapter? = null
    private var rootView: View? = null

    // collects the available storage drives
    private val storageDirectories: List<DriveData>
        get() {

            // The "Default" entry comes first every time, even when its path is null.
            val storages: MutableList<DriveData> = ArrayList<DriveData>()
            val externalStoragePath = externalStorageFolder?.path
            storages.add(
                DriveData(
                    externalStoragePath,
                    "Default"
                )
            )

            // add other types of storage
            val multiStorage: MutableCollection<String> = ArrayList<String>()
            // From KitKat on, the activity returns one app files folder per storage volume;
            // entries for unavailable volumes can be null and are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val dirs = mActivity?.getExternalFilesDirs(null) ?: arrayOf()

                val externalRootPath = Environment.getExternalStorageDirectory().absolutePath
                for (file in dirs) {
                    if (file != null) {
                        // Cutting at "/Android" turns an app files path into its volume root, e.g.
                        // "/storage/sdcard1/Android/data/x/files" becomes "/storage/sdcard1".
                        val path: String = file.path.split("/Android").dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        var addPath = false

                        // From Lollipop on, a volume is kept only if it is removable; on older
                        // versions, only if it is mounted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            addPath = Environment.isExternalStorageRemovable(file)
                        } else {
                            addPath = (Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(file))
                        }

                        // Volumes under the primary external root are skipped, compared
                        // case-insensitively, so that storage does not show twice next to
                        // "Default".
                        if (!path.lowercase(Locale.ROOT)
                                .startsWith(externalRootPath.lowercase(Locale.ROOT))
                            && addPath
                        ) {
                            multiStorage.add(path)
                        }
                    }
                }
            }

            // If not, then try using the older way:
            if (multiStorage.isEmpty()) {
                val output = StringBuilder()
                try {
                    // Runs "mount" through the shell, filtered to vold block devices, and merges
                    // stderr into stdout.
                    val process = ProcessBuilder()
                        .command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true)
                        .start()
                    process.waitFor()
                    val inputStream = process.inputStream
                    val buffer = ByteArray(1024)
                    var read = 0
                    // Reads chunks until read returns -1; each chunk is decoded separately with
                    // the default charset.
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        output.append(String(buffer, 0, read))
                    }
                    inputStream.close()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                val results = output.toString()
                // Output that is only whitespace or control characters adds nothing.
                if (results.trim { it <= ' ' }.isNotEmpty()) {
                    val lines: Array<String?> =
                        results.split("\n").dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                    for (line in lines) {
                        // Each line adds its third space-separated field, so "x on /mnt/ext type
                        // vfat" adds "/mnt/ext". Repeated spaces produce empty fields that still
                        // count.
                        multiStorage.add(line!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()[2])
                    }
                }
            }

            for (storage in multiStorage) {
                // Extra drives use their path as the label.
                storages.add(DriveData(storage, storage))
            }

            return storages
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        externalStorageFolder = Environment.getExternalStorageDirectory()
        allowedExtensions = ArrayList()
        allowedExtensions.add(
            getString(
                R.string.extension_wav
            ))

        // Choices for the starting folder are tried in order, and each later step runs only while
        // currentDirectory is still null.
        if (getArguments() != null) {
            val filePath = getArguments()?.getString(ARG_FILE_PATH)
            if (filePath != null) {
                selectedFile = File(filePath)
                // parentFile is null for a bare name such as "beat.wav", so the preferences step
                // runs next.
                currentDirectory = selectedFile?.parentFile
            }
        }

        // if current directory is null, then use last used
        if (currentDirectory == null) {
            val prefs =
                PreferenceManager.getDefaultSharedPreferences(activity)
            val lastFolderPath = prefs.getString(
                activity?.getString(
                    R.string.prefs_export_wav_last_folder_path
                ), null
            )
            // A saved folder that no longer exists is ignored.
            if (lastFolderPath != null) {
                val lastFolder = File(lastFolderPath)
                if (lastFolder.exists()) {
                    currentDirectory = lastFolder
                }
            }
        }
        if (currentDirectory == null) {
            currentDirectory = externalStorageFolder
        }

        // Strips only the last extension, e.g. "/x/beat.take1.wav" gives "beat.take1".
        fileNameNoExtension = selectedFile?.nameWithoutExtension ?: ""

        // The cast throws if the host is not a MainActivity and gives null when the fragment is
        // not attached.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true)
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_export_wav, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The layout manager is set and a first list is loaded before setDirPath loads the list
        // again for the chosen folder.
        initItemList()
        setDirPath(currentDirectory?.path)

        // before we scroll we need to make sure the adapter has set data
        val fileRv: RecyclerView? = requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)
        fileRv?.post(Runnable {
            scrollTo(selectedFile?.path)
        })

        // Runs on every start, after the list exists, so checkFileExists sees the current folder.
        setupInputs()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the toolbar shows the export title while this screen is in
        // front.
        MainActivityToolbarUtils.setSubTitleWithProjectNameAsTitle(mActivity, getString(R.string.export_wav))
    }

    private fun setupInputs() {

        // go up to the parent directory
        requireView().findViewById<RelativeLayout>(R.id.directoryUpLayout).setOnClickListener(View.OnClickListener { v ->

            if (currentDirectory == null) { return@OnClickListener }
            // At the filesystem root, or when the parent has disappeared, the up row does nothing.
            if (currentDirectory?.parentFile == null) { return@OnClickListener }
            if (currentDirectory?.parentFile?.exists() == false) { return@OnClickListener }

            // The null case has already returned, so the dialog appears only when the parent
            // exists but cannot be read.
            if (currentDirectory?.parentFile == null || currentDirectory?.parentFile?.canRead() == false) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> }.show()
            } else {
                setDirPath(currentDirectory?.parentFile?.path)
            }
        })

        // set initial filename
        requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.setText(fileNameNoExtension)

        // watch for changes
        requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                // Rechecks after each edit, which toggles Save and Replace and sets or clears the
                // field error.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    checkFileExists()
                }

                override fun afterTextChanged(s: Editable) {}
            })

        requireView().findViewById<AppCompatButton>(R.id.closeButton).setOnClickListener(View.OnClickListener { v ->
            mActivity?.supportFragmentManager?.popBackStack()
        })

        // Save and Replace run the same export; checkFileExists makes sure at most one of them is
        // visible.
        requireView().findViewById<AppCompatButton?>(R.id.saveButton)?.setOnClickListener(View.OnClickListener { v ->
            exportProject()
        })

        requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.setOnClickListener(View.OnClickListener { v ->
            exportProject()
        })

        // Sets the starting button state for the initial name.
        checkFileExists()
    }

    /**
     * Has three outcomes: an empty name hides both buttons and shows the no-name error; a name
     * whose "name.<wav extension>" exists in the current folder shows Replace with a warning; any
     * other name shows Save.
     */
    private fun checkFileExists() {
        val fileName = requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.text.toString()
        if (fileName?.isNotEmpty() == true) {
            // With a null folder path, java.io.File uses the child name alone, which resolves
            // against the working directory.
            val fileExists = File(currentDirectory?.path, fileName + "." + getString(R.string.extension_wav))?.exists() ?: false

            if (fileExists) {
                requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton?>(R.id.saveButton)?.visibility = View.GONE
                requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.error = getString(
                    R.string.file_already_exists)
            } else {
                requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility = View.GONE
                requireView().findViewById<AppCompatButton?>(R.id.saveButton)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.error = null
            }
        } else {
            requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility = View.GONE
            requireView().findViewById<AppCompatButton?>(R.id.saveButton)?.visibility = View.GONE
            requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.error = getString(
                R.string.no_file_name)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_export_wav, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so the inflated menu is available after creation.
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Handled items return true so the event is not passed on; all others go to the
            // superclass.
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                return true
            }
            R.id.action_create_folder -> {
                // The dialog receives the current folder as the place to create the new folder.
                FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initItemList() {
        val layoutManager = LinearLayoutManager(mActivity)
        val filesRv = requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)
        // The RecyclerView needs a layout manager before it can show anything from the adapter.
        filesRv.layoutManager = layoutManager
        refreshFileList()
    }

    private fun setDirPath(dirPath: String?) {

        // return if provided directory is null
        if (dirPath == null) { return }

        // The new folder is saved to preferences before its existence is checked, so a missing
        // path can be stored; onCreate only reuses a stored path if it exists.
        currentDirectory = File(dirPath)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        with(prefs.edit()) {
            putString(
                getString(
                    R.string.prefs_export_wav_last_folder_path
                ),
                dirPath
            )
            apply()
        }

        if (currentDirectory == null || !currentDirectory!!.exists()) {
            // A missing folder falls back to the external storage root.
            currentDirectory = File(externalStorageFolder?.path!!)
        }

        // If the fallback is also missing, the header and list keep their old contents.
        if (currentDirectory == null || !currentDirectory!!.exists()) {
            return
        }

        requireView().findViewById<AppCompatTextView>(R.id.directoryUpTitle).setText(currentDirectory?.path)
        mUpDirectoryAllowed = true
        // The typed name is checked against the new folder before its listing loads.
        checkFileExists()
        loadFileList(currentDirectory?.path)
    }

    /**
     * Public so that callers can reload the current folder. Rename, delete and finished exports
     * call it here.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    private fun loadFileList(path: String?) {
        items = ArrayList<Item>()
        // path must not be null, because File(null) throws a NullPointerException.
        val f = File(path)
        var files: Array<File>? = null
        if (f.exists()) {
            // listFiles returns null for a non-folder or on an I/O error, which leaves the list
            // empty.
            files = f.listFiles()
        }

        if (files != null) {
            // sort by path
            files.sort()

            // first add folders
            for (file in files) {
                // Folders are always listed before files, and each group keeps the path order from
                // the sort.
                if (file.isDirectory) {
                    items.add(
                        Item(
                            file.path,
                            file.name,
                            false
                        )
                    )
                }
            }

            // then add files
            for (file in files) {
                if (file.isFile) {
                    // The extension is the text after the last dot, lowercased: "Beat.WAV" gives
                    // "wav", ".wav" gives "wav", and "README" gives "readme", which matches
                    // nothing.
                    val splitName =
                        file.name.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val fileExt =
                        splitName[splitName.size - 1].lowercase(Locale.ROOT)
                    if (allowedExtensions.contains(fileExt)) {
                        items.add(
                            Item(
                                file.path,
                                file.name,
                                false
                            )
                        )
                    }
                }
            }
        }

        val contextThemeWrapper: Context = requireContext()

        // A new adapter is built on every load. Its listener codes are 0 for a tap, 1 for delete
        // and 2 for rename.
        filesAdapter = ExportWavFilesAdapter(
            contextThemeWrapper,
            items,
            object : ExportWavFilesAdapter.MyOnItemClickListener {
                override fun onItemClick(
                    holder: ExportWavFilesAdapter.MyViewHolder,
                    position: Int,
                    fileClickedOn: String?,
                    menuItemSelected: Int
                ) {
                    if (fileClickedOn != null) {
                        when (menuItemSelected) {
                            // click on file
                            0 -> {
                                // This local shadows the selectedFile field, so tapping an entry
                                // never changes the argument file.
                                val selectedFile = File(fileClickedOn)
                                if (selectedFile.isDirectory) {
                                    if (selectedFile.canRead() == false) {
                                        AlertDialog.Builder(requireContext())
                                            .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                            .setPositiveButton(
                                                android.R.string.ok
                                            ) { dialog: DialogInterface?, which: Int -> }.show()
                                    } else {
                                        setDirPath(selectedFile.path)
                                    }
                                } else {
                                    // Copies the name without its last extension. Because that
                                    // file exists, the TextWatcher then switches the buttons to
                                    // Replace.
                                    requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.setText(removeExtension(selectedFile.name))
                                }
                            }
                            // rename
                            2 -> {
                                FragmentsUtils.showRenameDialogFragment(
                                    activity,
                                    fileClickedOn,
                                    object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                        override fun onFileRenamed(
                                            fileRenamed: Boolean,
                                            path: String?
                                        ) {
                                            // Reloads whatever fileRenamed reports, so a cancelled
                                            // rename also refreshes the list.
                                            refreshFileList()
                                        }

                                    }
                                )
                            }
                            // delete
                            1 -> {
                                FragmentsUtils.showDeleteDialogFragment(
                                    activity,
                                    fileClickedOn,
                                    object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                        override fun onFileDeleted(
                                            fileDeleted: Boolean,
                                            path: String?
                                        ) {
                                            // The list is reloaded whether or not the delete
                                            // succeeded.
                                            refreshFileList()
                                        }

                                    }
                                )
                            }
                        }
                    }
                }
            }
        )

        val filesRv = requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)
        filesRv?.adapter = filesAdapter
        // Attaching a new adapter is what shows the new items; this call also asks the view to
        // redraw its rows.
        filesAdapter?.notifyDataSetChanged()
    }

    /**
     * Uses the first exact path match in items. If nothing matches, including a null path, the
     * list scrolls to position 0.
     */
    private fun scrollTo(filePath: String?) {
        var itemPositionToSelect = 0
        var founditem = false
        var i = 0
        while (i < items.size && !founditem) {
            if (items[i].path == filePath) {
                founditem = true
                itemPositionToSelect = i
            }
            i++
        }

        val filesRv = requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)
        filesRv?.scrollToPosition(itemPositionToSelect)
    }

    private fun toggleSelectDriveLayout() {
        val selectDriveLayout = requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
        // A missing panel counts as hidden, so the toggle opens it.
        showSelectDriveLayout(selectDriveLayout == null || selectDriveLayout.visibility != View.VISIBLE)
    }

    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val inflater: LayoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val driveLayout = requireView().findViewById<LinearLayout?>(R.id.selectDriveDrivesLayout)
            // Old buttons are removed so that opening the panel again does not add the drives
            // twice.
            driveLayout?.removeAllViews()

            // The drive list is gathered again each time the panel opens, including the shell
            // fallback, on the calling thread.
            for (storage in this.storageDirectories) {
                val storagePath = storage.path
                val storageLabel = storage.label

                // Inflating with the parent but without attaching it gives the button correct
                // layout params; the addView call below attaches it.
                val button = inflater.inflate(R.layout.fragment_export_wav_drive, requireView().findViewById<LinearLayout?>(R.id.selectDriveDrivesLayout), false) as Button
                button.text = storageLabel
                button.setOnClickListener(View.OnClickListener {
                    setDirPath(storagePath)
                    // The click already runs on the main thread, so runOnUiThread runs the toggle
                    // at once and the panel slides out after the folder changes.
                    mActivity?.runOnUiThread(java.lang.Runnable {
                        toggleSelectDriveLayout()
                    })
                })

                requireView().findViewById<LinearLayout?>(R.id.selectDriveDrivesLayout)?.addView(button)
            }

            // The panel becomes visible first so that the slide-in animation can be seen.
            requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom)
            requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.startAnimation(animation)
        } else {
            val selectDriveLayout = requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
            // Only a visible panel slides out, and it becomes GONE when the animation ends, so it
            // stays on screen while it moves.
            if (selectDriveLayout != null && selectDriveLayout.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom)
                requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(arg0: Animation) {
                        requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.visibility =
                            View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
    }

    private fun exportProject() {
        // disable save buttons and show spinner
        requireView().findViewById<ProgressBar>(R.id.exportWavProgressBar).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.saveButton).isEnabled = false
        requireView().findViewById<AppCompatButton>(R.id.replaceButton).isEnabled = false

        // The name is read here on the main thread, before the worker starts, because views must
        // not be touched from the worker. "beat" becomes "beat.<wav extension>" in the current
        // folder.
        val fileName = (requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.getText()).toString() + "." + getString(R.string.extension_wav)
        val fileLocation = File(currentDirectory?.path, fileName)
        val folderLocation = currentDirectory?.path
        val fileLocationPath = fileLocation.path

        object : Thread() {
            override fun run() {
                // The MIDI file has a fixed name in the app's external files folder, so each
                // export overwrites the previous one.
                val exportFile = mActivity?.getExternalFilesDir(null)?.path + File.separator + "export_wav_tmp" + "." + "mid"

                if (MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, exportFile)) {
                    // A second fixed-name path in the target folder, passed to render together
                    // with the final WAV path.
                    val saveToFile = folderLocation + File.separator + "export_wav_tmp" + "." + "pcm"

                    // render the midi file to wav; success needs the synth service and the WAV file
                    val synthService = mActivity?.fluidSynthService
                    synthService?.render(exportFile, saveToFile, fileLocationPath, 44100.0)
                    // render's own outcome is not used. The result is true only when the service
                    // exists and a file is at the target path afterwards.
                    val renderResult = synthService != null && File(fileLocationPath).exists()

                    // back on main thread, update the UI
                    mActivity?.runOnUiThread(java.lang.Runnable {
                        exportFinished(renderResult, fileLocationPath)
                    })
                } else {
                    // A failed MIDI export skips rendering and reports failure on the main thread.
                    Log.d("DrumMachine", "DrumMachine ExportWavDialogFragment::SaveFile ERROR exporting midi file: " + exportFile)
                    mActivity?.runOnUiThread(java.lang.Runnable {
                        exportFinished(false, fileLocationPath)
                    })
                }
            }
        }.start()
    }

    private fun exportFinished(success: Boolean, filePath: String) {
        // The view is gone when the screen was closed while the export was running.
        if (view == null) { return }
        // The toast wording depends only on success; filePath is not shown to the user.
        if (success) {
            Toast.makeText(
                activity,
                "WAV export success",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                activity,
                "WAV export failed...",
                Toast.LENGTH_LONG
            ).show()
        }

        // Hides the spinner and enables both buttons again; checkFileExists still decides which
        // button is visible.
        requireView().findViewById<ProgressBar>(R.id.exportWavProgressBar).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.saveButton).isEnabled = true
        requireView().findViewById<AppCompatButton>(R.id.replaceButton).isEnabled = true

        // refresh the list
        refreshFileList()
    }


    companion object {
        /**
         * Fixed tag string for this fragment; nothing in this class reads it.
         */
        const val TAG = "export_wav_fragment"

        /**
         * The key that newInstance writes and onCreate reads.
         */
        const val ARG_FILE_PATH = "file_path"

        /**
         * A null path is stored as is; onCreate then falls back to the saved folder or the storage
         * root.
         */
        fun newInstance(
            filePath: String?
        ): ExportWavFragment {
            val fragment = ExportWavFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.setArguments(args)
            return fragment
        }

        // Helper methods
        // function to remove a file extensions
        // used for removing the extension from file browser
        internal fun removeExtension(fileName: String?): String? {
            var fileName = fileName
            // Cuts at the last dot: "a.b.wav" gives "a.b" and ".wav" gives "". Names without a
            // dot, one-character names and null are returned unchanged.
            if (fileName != null && fileName.length > 1) {
                if (fileName.lastIndexOf(".") >= 0) {
                    fileName = fileName.substring(0, fileName.lastIndexOf("."))
                }
            }
            return fileName
        }
    }

}
