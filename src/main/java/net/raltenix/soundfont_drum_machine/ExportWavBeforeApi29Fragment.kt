/*
 * Lets the user pick a folder and a file name on shared external storage, then renders the current
 * drum project into a WAV file there. onCreate picks the starting folder: first the folder of the
 * file passed as an argument, then the folder remembered in preferences, then the external storage
 * root. onStart loads the list, applies that folder and wires the inputs. Every folder change goes
 * through setDirPath, which saves the path, updates the Save/Replace buttons through
 * checkFileExists and reloads the list with loadFileList. Export runs on a background thread that
 * writes a temporary MIDI file, has the synth service render it, and reports back on the UI thread
 * through exportFinished.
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
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Arrays
import java.util.Locale
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ExportWavFilesAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ExportWavBeforeApi29Fragment : Fragment() {
    /**
     * Set in onCreate by casting the hosting activity; it stays null until then, so calls made
     * through it before onCreate do nothing.
     */
    private var mActivity: MainActivity? = null

    /**
     * Filled in onCreate with the WAV extension. loadFileList lowercases each file's extension
     * before looking it up here, so an entry only matches if it is stored in lowercase.
     */
    private var allowedExtensions = ArrayList<String>()

    /**
     * Storage root, used as the default folder, as the fallback when a path no longer exists, and
     * as the "Default" drive entry.
     */
    private var externalStorageFolder: File? = null
    /**
     * Folder that is listed and that receives the exported file.
     */
    private var currentDirectory: File? = null
    /**
     * Only set from the fragment argument; it gives the initial file name and the item the list
     * scrolls to.
     */
    private var selectedFile: File? = null

    // Items shown in the file list.
    private var items = ArrayList<ExportWavFilesAdapter.Item>()

    private var mUpDirectoryAllowed = false
    private var menu: Menu? = null

    // UI elements
    private var rootView: View? = null
    private var directoryUpTitle: TextView? = null
    private var filesAdapter: ExportWavFilesAdapter? = null
    private var filesRecyclerView: RecyclerView? = null
    /**
     * Starting text for the name field; it is empty when no file argument was given.
     */
    private var fileNameNoExtension: String? = null
    private var fileNameEditText: EditText? = null
    private var closeButton: Button? = null
    private var saveButton: Button? = null
    private var replaceButton: Button? = null
    private var exportWavProgressBar: ProgressBar? = null
    private var convertProgressTextView: TextView? = null
    private var selectDriveLayout: ViewGroup? = null
    private var selectDriveDrivesLayout: ViewGroup? = null

    /**
     * Recomputed on every read, and may run a shell command. The first entry is always "Default"
     * for externalStorageFolder; removable drives follow, each labelled with its own path.
     */
    private val storageDirectories: List<DriveData>
        get() {
            val data = ArrayList<DriveData>()
            data.add(DriveData(externalStorageFolder?.path, "Default"))

            // Removable storage roots are derived from the app's external files directories.
            val appFiles = mActivity?.getExternalFilesDirs(null) ?: arrayOf<File?>()
            val external_absolute_path = Environment.getExternalStorageDirectory().absolutePath
            val drives = ArrayList<String>()
            // Null entries stand for storage that is currently unavailable and are skipped.
            for (f in appFiles) {
                if (f == null) continue
                val name = f.path
                // Keeps the part before the first "/Android", so
                // "/storage/XXXX/Android/data/app/files" yields "/storage/XXXX".
                val index = name.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]

                // Case-insensitive prefix test that drops anything under primary storage; the
                // directory must also report itself as removable.
                if (!index.lowercase(Locale.ROOT).startsWith(external_absolute_path.lowercase(Locale.ROOT)) && Environment.isExternalStorageRemovable(f)) {
                    drives.add(index)
                }
            }
            // This shell fallback runs only when the app-directory scan found no removable drive.
            if (drives.isEmpty()) {
                // Fall back to the mounted vold block devices.
                val output = StringBuilder()
                try {
                    val proc = ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start()
                    // Waits for the shell to exit, then reads all of its captured output; stderr
                    // is merged into the same stream.
                    proc.waitFor()
                    val inStream = proc.inputStream
                    val buffer = ByteArray(1024)
                    var bytesRead = inStream.read(buffer)
                    while (bytesRead != -1) {
                        output.append(String(buffer, 0, bytesRead))
                        bytesRead = inStream.read(buffer)
                    }
                    inStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Only non-blank output is parsed.
                if (output.toString().trim() != "") {
                    val devices = output.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (i in devices.indices) {
                        // Takes the third space-separated field of each mount line as the drive
                        // path, so every line must have at least three fields.
                        val test = devices[i].split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        drives.add(test[2])
                    }
                }
            }
            for (s in drives) {
                data.add(DriveData(s, s))
            }
            return data
        }

    /**
     * Path may be null if the storage root was null; Label is the text shown on the drive button.
     */
    inner class DriveData(var Path: String?, var Label: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Resolved once per fragment instance and reused as the fallback folder.
         */
        externalStorageFolder = Environment.getExternalStorageDirectory()

        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.extension_wav))

        val argFilePath = arguments?.getString(ARG_FILE_PATH)
        /**
         * A given file decides both the initial folder and the preselected name.
         */
        if (argFilePath != null) {
            this.selectedFile = File(argFilePath)
            this.currentDirectory = selectedFile?.parentFile
        }

        /**
         * The remembered folder is used only if it still exists, because setDirPath saves paths
         * before checking them.
         */
        if (this.currentDirectory == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastFolderPathKey = activity?.getString(R.string.prefs_export_wav_last_folder_path)
            val lastFolderPath: String? = prefs.getString(lastFolderPathKey, null)
            if (lastFolderPath != null) {
                val lastFolder = File(lastFolderPath)
                if (lastFolder.exists()) {
                    this.currentDirectory = lastFolder
                }
            }
        }
        if (this.currentDirectory == null) {
            this.currentDirectory = externalStorageFolder
        }

        fileNameNoExtension = selectedFile?.nameWithoutExtension ?: ""

        /**
         * The cast throws if the fragment is hosted by any other activity type.
         */
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)

        // Inflate the UI layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_export_wav_before_api_29, container, false)

        directoryUpTitle = rootView?.findViewById(R.id.directoryUpTitle)
        filesRecyclerView = rootView?.findViewById(R.id.filesRecyclerView)

        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)
        closeButton = rootView?.findViewById(R.id.closeButton)
        saveButton = rootView?.findViewById(R.id.saveButton)
        replaceButton = rootView?.findViewById(R.id.replaceButton)
        exportWavProgressBar = rootView?.findViewById(R.id.exportWavProgressBar)
        convertProgressTextView = rootView?.findViewById(R.id.convertProgressTextView)
        selectDriveLayout = rootView?.findViewById(R.id.selectDriveLayout)
        selectDriveDrivesLayout = rootView?.findViewById(R.id.selectDriveDrivesLayout)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Order matters: initItemList installs the layout manager before setDirPath reloads the
        // list, and the scroll is posted so it runs after the list has been laid out.
        initItemList()
        setDirPath(currentDirectory?.path)
        filesRecyclerView?.post { scrollTo(selectedFile?.path) }
        // Runs on each onStart, so the listeners are attached again every time the fragment
        // returns to the foreground.
        setupInputs()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.export_wav))
    }

    private fun setupInputs() {
        // At the root, where there is no parent, or when the parent does not exist, a tap does
        // nothing.
        rootView?.findViewById<View>(R.id.directoryUpLayout)?.setOnClickListener {
            val parent = currentDirectory?.parentFile
            if (parent != null && parent.exists()) {
                if (parent.canRead()) {
                    setDirPath(parent.path)
                } else {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(R.string.file_dialog_directory_cannot_be_read)
                    // The dialog only informs the user and the folder stays unchanged.
                    builder.setPositiveButton(android.R.string.ok) { di, i -> }
                    builder.show()
                }
            }
        }
        // The text is set before the watcher is attached, so it does not trigger a check; the
        // explicit checkFileExists at the end covers the initial state.
        fileNameEditText?.setText(fileNameNoExtension)
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkFileExists()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        closeButton?.setOnClickListener {
            mActivity?.supportFragmentManager?.popBackStack()
        }
        // Save and Replace start the same export; checkFileExists decides which of the two is
        // visible.
        saveButton?.setOnClickListener {
            exportProject()
        }
        replaceButton?.setOnClickListener {
            exportProject()
        }
        checkFileExists()
    }

    /**
     * Sets one of three button states from the typed name. For example, if "beat" is typed and
     * beat.wav exists, Replace shows with an error; if it does not exist, Save shows; if the name
     * is empty, both are hidden.
     */
    private fun checkFileExists() {
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isNotEmpty()) {
            val outFileWithExtension = fileName + "." + getString(R.string.extension_wav)
            // If currentDirectory is null, java.io.File treats the name as a path relative to the
            // working directory.
            val outFile = File(currentDirectory?.path, outFileWithExtension)
            if (outFile.exists()) {
                replaceButton?.visibility = View.VISIBLE
                saveButton?.visibility = View.GONE
                fileNameEditText?.setError(getString(R.string.file_already_exists))
            } else {
                replaceButton?.visibility = View.GONE
                saveButton?.visibility = View.VISIBLE
                fileNameEditText?.setError(null)
            }
        } else {
            replaceButton?.visibility = View.GONE
            saveButton?.visibility = View.GONE
            fileNameEditText?.setError(getString(R.string.no_file_name))
        }
    }

    // Inflates the menu resource defined in /res/menu/fragment_export_wav_before_api_29.xml
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_export_wav_before_api_29, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so the menu can be reached later.
        this.menu = menu
    }

    // Handle the actions selected from the menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_select_drive -> {
                // toggle the layout listing the available drives
                toggleSelectDriveLayout()
                true
            }
            R.id.action_create_folder -> {
                // Show the dialog to create a folder
                FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets up the layout manager of the file list and loads the files of the current directory.
     */
    private fun initItemList() {
        // Vertical single-column list.
        val grdLayoutMnger = LinearLayoutManager(mActivity)
        filesRecyclerView?.layoutManager = grdLayoutMnger
        refreshFileList()
    }

    /**
     * Sets the current directory path, remembers it in the preferences and reloads the file list.
     *
     * @param path The new path to use.
     */
    private fun setDirPath(path: String?) {
        // A null path is ignored, which leaves the folder, the preference and the list unchanged.
        if (path != null) {
            this.currentDirectory = File(path)
            // The path is saved before its existence is checked, so a missing folder can be
            // remembered; onCreate skips it on reuse.
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()
            val lastFolderPathKey = getString(R.string.prefs_export_wav_last_folder_path)
            editor.putString(lastFolderPathKey, path)
            editor.apply()
            // Falls back to the storage root when the requested folder is missing.
            if (this.currentDirectory == null || !this.currentDirectory!!.exists()) {
                this.currentDirectory = File(externalStorageFolder?.path)
            }
            // If the storage root is missing too, the title, the buttons and the list are not
            // updated.
            if (this.currentDirectory != null && this.currentDirectory!!.exists()) {
                directoryUpTitle?.text = this.currentDirectory?.path
                mUpDirectoryAllowed = true
                // The target folder changed, so whether the name already exists must be checked
                // again.
                checkFileExists()
                // Refreshes the list of files/directories.
                loadFileList(this.currentDirectory?.path)
            }
        }
    }

    /**
     * Refresh list of files and directories under the current directory.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    /**
     * Loads the list of files and directory as items for the list view to display. The directories
     * are placed first then the files are added. Only files that have an allowed extension is
     * displayed.
     */
    private fun loadFileList(path: String?) {
        // Clears the existing file/directories list.
        items = ArrayList()

        // Gets the files/directories based on the current directory.
        var files: Array<File>? = null
        // listFiles returns null for unreadable folders, and the list then shows empty.
        if (path != null) {
            val folder = File(path)
            if (folder.exists()) {
                files = folder.listFiles()
            }
        }

        if (files != null) {
            // sort the files
            Arrays.sort(files)

            // Adds the directories
            for (file in files) {
                // Directories go in a first pass so they are listed before all files.
                if (file.isDirectory) {
                    items.add(ExportWavFilesAdapter.Item(file.path, file.name, false))
                }
            }

            // Adds the files.
            for (file in files) {
                if (file.isFile) {
                    // The extension is the text after the last dot: "kick.WAV" gives "WAV", which
                    // matches once it is lowercased. A name without a dot yields the whole name.
                    val fileExtension = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.last()
                    if (allowedExtensions.contains(fileExtension.lowercase(Locale.ROOT))) {
                        items.add(ExportWavFilesAdapter.Item(file.path, file.name, false))
                    }
                }
            }
        }
        // A new adapter replaces the old one on every reload, and it holds the items list built
        // above.
        filesAdapter = ExportWavFilesAdapter(
            requireContext(),
            items,
            object : ExportWavFilesAdapter.MyOnItemClickListener {
                override fun onItemClick(v: ExportWavFilesAdapter.MyViewHolder, pos: Int, path: String?, clickType: Int) {
                    if (path != null) {
                        // On click
                        if (clickType == 0) {
                            val file = File(path)
                            if (file.isDirectory) {
                                if (file.canRead()) {
                                    setDirPath(file.path)
                                } else {
                                    val builder = AlertDialog.Builder(requireContext())
                                    builder.setTitle(R.string.file_dialog_directory_cannot_be_read)
                                    builder.setPositiveButton(android.R.string.ok) { di, i -> }
                                    builder.show()
                                }
                            } else {
                                // Filling the name triggers the text watcher, so Replace appears
                                // for the existing file.
                                fileNameEditText?.setText(removeExtension(file.name))
                            }
                        } else if (clickType == 1) {
                            FragmentsUtils.showDeleteDialogFragment(
                                activity,
                                path,
                                object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                    override fun onFileDeleted(fileDeleted: Boolean, path: String?) {
                                        // The list is reloaded whether or not the delete
                                        // succeeded.
                                        refreshFileList()
                                    }
                                }
                            )
                        } else if (clickType == 2) {
                            FragmentsUtils.showRenameDialogFragment(
                                activity,
                                path,
                                object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                    override fun onFileRenamed(fileRenamed: Boolean, path: String?) {
                                        // The list is reloaded whether or not the rename
                                        // succeeded.
                                        refreshFileList()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        )
        filesRecyclerView?.adapter = filesAdapter
        filesAdapter?.notifyDataSetChanged()
    }

    /**
     * Scroll to position where the file with filePath is located in the file list.
     */
    private fun scrollTo(filePath: String?) {
        // Linear search over the current items; if the path is absent or null, pos stays 0 and the
        // list scrolls to the top.
        var foundItem = false
        var pos = 0
        var i = 0
        while (i < items.size && !foundItem) {
            if (items[i].path == filePath) {
                foundItem = true
                pos = i
            }
            i++
        }

        // Scroll the list to the found item.
        filesRecyclerView?.scrollToPosition(pos)
    }

    private fun toggleSelectDriveLayout() {
        // The drive list opens when the layout is missing or hidden, and closes otherwise.
        showSelectDriveLayout(selectDriveLayout == null || selectDriveLayout!!.visibility != View.VISIBLE)
    }

    private fun showSelectDriveLayout(isVisible: Boolean) {
        if (isVisible) {
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Old buttons are removed so repeated opening does not duplicate drives.
            selectDriveDrivesLayout?.removeAllViews()
            val storageDirectories = this.storageDirectories
            for (i in storageDirectories.indices) {
                val path = storageDirectories[i].Path
                val label = storageDirectories[i].Label
                val chooseDriveButton: Button = inflater.inflate(R.layout.fragment_export_wav_drive, selectDriveDrivesLayout, false) as Button
                chooseDriveButton.text = label
                // Choosing a drive switches the folder and then toggles the panel closed;
                // runOnUiThread runs this at once when called from the UI thread.
                chooseDriveButton.setOnClickListener {
                    // set directory path
                    setDirPath(path)
                    // close select drive layout
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }
                selectDriveDrivesLayout?.addView(chooseDriveButton)
            }
            // The layout is made visible before the slide-in starts, so the animation has
            // something to show.
            selectDriveLayout?.visibility = View.VISIBLE
            val slide_up = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom)
            selectDriveLayout?.startAnimation(slide_up)
        } else if (selectDriveLayout != null && selectDriveLayout!!.visibility == View.VISIBLE) {
            val slide_down = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom)
            selectDriveLayout?.startAnimation(slide_down)
            slide_down.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(arg0: Animation) {
                    selectDriveLayout?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
        }
    }

    private fun exportProject() {
        // Both buttons are disabled until exportFinished, so a second export cannot start while
        // one is running.
        exportWavProgressBar?.visibility = View.VISIBLE
        saveButton?.isEnabled = false
        replaceButton?.isEnabled = false
        val fileName = fileNameEditText?.text.toString() + "." + getString(R.string.extension_wav)
        val wavFile = File(currentDirectory?.path, fileName)
        // The paths are captured on the UI thread, so the worker uses the folder and name that
        // were current when the button was tapped.
        val saveFilePath = currentDirectory?.path
        val wavFilePath = wavFile.path
        Thread {
            // The temporary MIDI file lives in the app's own external files folder.
            val tmpMidiFile = mActivity?.getExternalFilesDir(null)?.path + File.separatorChar + "export_wav_tmp.mid"
            // Returns false when the project could not be written, which skips rendering.
            val midiExportResult = MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, tmpMidiFile)
            if (midiExportResult) {
                // The temporary PCM file is placed in the target folder next to the WAV.
                val tmpPcmFile = saveFilePath + File.separatorChar + "export_wav_tmp.pcm"
                // Success requires the synth service to be available and the WAV file to exist
                // after rendering. A null service skips rendering and reports failure.
                val synthService = mActivity?.fluidSynthService
                synthService?.render(tmpMidiFile, tmpPcmFile, wavFilePath, 44100.0)
                val renderResult = synthService != null && File(wavFilePath).exists()
                val tmpMidiFileToDelete = File(tmpMidiFile)
                // The temporary MIDI file is deleted only on this path, after rendering.
                tmpMidiFileToDelete.delete()
                // UI updates must run on the main thread, so the result is posted back.
                mActivity?.runOnUiThread {
                    exportFinished(renderResult)
                }
            } else {
                Log.d("Volcano", "Volcano" + " ExportWavDialogFragment::SaveFile ERROR exporting midi file: " + tmpMidiFile)
                // handle error
                mActivity?.runOnUiThread {
                    exportFinished(false)
                }
            }
        }.start()
    }

    /**
     * Called on the UI thread once the worker finishes. The isAdded guard skips the Toast and the
     * view updates if the fragment was removed in the meantime. On success, refreshing the list
     * makes the new file appear.
     */
    private fun exportFinished(success: Boolean) {
        if (!isAdded) return
        if (success) {
            Toast.makeText(activity, "WAV export success", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, "WAV export failed...", Toast.LENGTH_LONG).show()
        }
        exportWavProgressBar?.visibility = View.GONE
        saveButton?.isEnabled = true
        replaceButton?.isEnabled = true
        refreshFileList()
    }

    companion object {
        /**
         * Tag used for fragment transactions.
         */
        const val TAG = "export_wav_before_api_29_fragment"
        /**
         * Bundle key for the preselected file path.
         */
        const val ARG_FILE_PATH = "file_path"

        /**
         * A null filePath stores no usable path, so onCreate falls back to the remembered or
         * default folder.
         */
        fun newInstance(filePath: String?): ExportWavBeforeApi29Fragment {
            val fragment = ExportWavBeforeApi29Fragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }

        /**
         * Examples: "kick.wav" gives "kick", "a.b.wav" gives "a.b", ".wav" gives an empty name,
         * and a one-character name or a name without a dot is returned unchanged; null passes
         * through.
         */
        internal fun removeExtension(filePath: String?): String? {
            var fileName: String? = filePath

            // Strips everything from the last dot on, for names longer than one character.
            if (fileName != null && fileName.length > 1) {
                if (fileName.lastIndexOf(".") >= 0) {
                    fileName = fileName.substring(0, fileName.lastIndexOf("."))
                }
            }
            return fileName
        }
    }
}
