/*
 * Exports the current project as an OGG file into a folder the user browses on shared storage. The
 * folder list comes from setDirPath and loadFileList, and checkFileExists keeps the Export and
 * Replace buttons in step with the typed name. exportProject runs on a worker thread: it writes
 * the project to a temporary midi file, has the synthesizer render it to a wav file, then
 * compresses that wav to OGG. The converter's listener reports progress and the result back on the
 * UI thread. onCreate must resolve the starting folder before onStart lists it, and each start
 * re-applies the list, the scroll position and the input listeners.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.Intent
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
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import net.raltenix.androidliboggvorbis.OggVorbisConverter
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ExportOggFilesAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ExportOggBeforeApi29Fragment : Fragment() {
    /**
     * Set in onCreate by casting the host activity. It supplies the app files directories, the
     * project, the synth service and the toolbar.
     */
    private var mActivity: MainActivity? = null
    /**
     * Shared storage root. It is the fallback folder, and the "Default" entry in the drive picker.
     */
    private var externalStorageFolder: File? = null
    /**
     * Folder being listed and the folder the OGG file is written to. setDirPath updates it and
     * saves it to preferences.
     */
    private var currentDirectory: File? = null
    /**
     * Replaced by a new list on every loadFileList; scrollTo searches it.
     */
    private var items: ArrayList<ExportOggFilesAdapter.Item> = ArrayList()
    /**
     * Built from the argument path. It gives the starting folder, the initial name and the row
     * scrolled to on start.
     */
    private var selectedFile: File? = null
    /**
     * Holds only the ogg extension, compared against each file's lowercased last suffix.
     */
    private var allowedExtensions: ArrayList<String> = ArrayList()
    private var filesAdapter: ExportOggFilesAdapter? = null
    /**
     * Initial text of the name field; empty when no file path was passed.
     */
    private var fileNameNoExtension: String? = null
    private var menu: Menu? = null

    private var rootView: View? = null
    private var directoryUpTitle: TextView? = null
    private var filesRecyclerView: RecyclerView? = null
    private var fileNameEditText: EditText? = null
    private var closeButton: Button? = null
    private var exportButton: Button? = null
    private var replaceButton: Button? = null
    private var exportWavProgressBar: ProgressBar? = null
    private var convertProgressTextView: TextView? = null
    private var mUpDirectoryAllowed = false

    /**
     * Drive picker panel, shown and hidden with slide animations; the inner layout holds one
     * button per drive and is refilled on each opening.
     */
    private var selectDriveLayout: ViewGroup? = null
    private var selectDriveDrivesLayout: ViewGroup? = null

    /**
     * A null path can only come from the Default entry, when no storage root was found; the label
     * is the button text.
     */
    inner class DriveData(var path: String?, var label: String)

    /**
     * Returns the Default root first, then the roots of removable volumes. Mount output is parsed
     * only when getExternalFilesDirs yields no removable root.
     */
    private fun getStorageDirectories(): List<DriveData> {
        val storageDirectories = mutableListOf<DriveData>()
        storageDirectories.add(DriveData(externalStorageFolder?.path, "Default"))
        val removableStorage = mutableListOf<String>()

        /**
         * Without an activity this is an empty array, so only the mount fallback can add drives.
         */
        val externalFilesDirs = mActivity?.getExternalFilesDirs(null) ?: arrayOf()
        val mainStorageRoot = Environment.getExternalStorageDirectory().absolutePath
        for (file in externalFilesDirs) {
            if (file != null) {
                val filePath = file.path
                // Keep only the storage root, before the "/Android" part of the app files path
                val cutFilePath = filePath.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                // The prefix test ignores case and skips anything under the primary root, such as
                // "/storage/emulated/0". The entry must also be reported removable, e.g.
                // "/storage/ABCD-1234".
                if (!cutFilePath.lowercase(Locale.ROOT)
                        .startsWith(mainStorageRoot.lowercase(Locale.ROOT)) && Environment.isExternalStorageRemovable(
                        file
                    )
                ) {
                    removableStorage.add(cutFilePath)
                }
            }
        }

        // Try to get removable storages from mount point
        if (removableStorage.isEmpty()) {
            val output = StringBuilder()
            try {
                // The pipeline runs through a shell, which interprets the pipe.
                val p = ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start()
                // The output is read only after the process has exited.
                p.waitFor()
                val inputStream = p.inputStream
                val buffer = ByteArray(1024)
                var read = 0
                while (inputStream.read(buffer).also { read = it } != -1) {
                    output.append(String(buffer, 0, read, Charsets.UTF_8))
                }
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Output that is only whitespace adds no drives.
            if (output.toString().trim { it <= ' ' }.isNotEmpty()) {
                // One mount entry per line; trailing empty strings are dropped.
                val mountPoints = output.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in mountPoints) {
                    // The mount point is the third field of the line
                    val cutMountpoints = i.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    removableStorage.add(cutMountpoints[2])
                }
            }
        }
        /**
         * A removable root uses its own path as its label.
         */
        for (folder in removableStorage) {
            storageDirectories.add(DriveData(folder, folder))
        }
        return storageDirectories
    }

    /**
     * Picks the starting folder in this order: the parent of the argument file, then the saved
     * last folder if it still exists, then the storage root.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        externalStorageFolder = Environment.getExternalStorageDirectory()
        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.extension_ogg))
        val args = arguments
        if (args != null) {
            val filePath = args.getString(ARG_FILE_PATH)
            if (filePath != null) {
                selectedFile = File(filePath)
                // A bare file name has no parent, so the later fallbacks decide the folder.
                currentDirectory = selectedFile!!.parentFile
            }
        }
        // If no file path has been set, use the last folder used, if it still exists
        if (currentDirectory == null) {
            val settings = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastPath = settings.getString(activity?.getString(R.string.prefs_export_ogg_last_folder_path), null)
            if (lastPath != null) {
                val lastFile = File(lastPath)
                if (lastFile.exists()) {
                    currentDirectory = lastFile
                }
            }
        }
        if (currentDirectory == null) {
            currentDirectory = externalStorageFolder
        }
        fileNameNoExtension = selectedFile?.nameWithoutExtension ?: ""
        // The host must be a MainActivity, or this cast throws.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Enables the menu with the create folder and select drive actions.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_export_ogg_before_api_29, container, false)
        directoryUpTitle = rootView?.findViewById(R.id.directoryUpTitle)
        filesRecyclerView = rootView?.findViewById(R.id.filesRecyclerView)
        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)
        closeButton = rootView?.findViewById(R.id.closeButton)
        exportButton = rootView?.findViewById(R.id.exportButton)
        replaceButton = rootView?.findViewById(R.id.replaceButton)
        exportWavProgressBar = rootView?.findViewById(R.id.exportWavProgressBar)
        convertProgressTextView = rootView?.findViewById(R.id.convertProgressTextView)
        selectDriveLayout = rootView?.findViewById(R.id.selectDriveLayout)
        selectDriveDrivesLayout = rootView?.findViewById(R.id.selectDriveDrivesLayout)
        return rootView
    }

    /**
     * The list is set up first, then setDirPath loads the chosen folder and saves it. The scroll
     * is posted so it runs after the adapter is in place. setupInputs then sets the name and
     * validates it.
     */
    override fun onStart() {
        super.onStart()
        initItemList()
        setDirPath(currentDirectory?.path)
        // Scrolls to the argument file's row, or to the top when that file is not listed.
        filesRecyclerView?.post { scrollTo(selectedFile?.path) }
        setupInputs()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.export_ogg))
    }

    /**
     * Wires the up row, the name field and the three buttons, then runs one validation.
     */
    private fun setupInputs() {
        val directoryUp: View? = rootView?.findViewById(R.id.directoryUpLayout)

        // Sets the directory up button click listener
        directoryUp?.setOnClickListener {
            // At a root, parentFile is null and the click does nothing. An unreadable parent shows
            // a dialog and keeps the current folder.
            if (currentDirectory?.parentFile?.exists() == true) {
                if (currentDirectory?.parentFile?.canRead() == true) {
                    setDirPath(currentDirectory?.parentFile?.path)
                } else {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(R.string.file_dialog_directory_cannot_be_read)
                    builder.setPositiveButton(android.R.string.ok) { dialog, which -> }
                    builder.show()
                }
            }
        }

        // Sets the file name edittext changed listener
        fileNameEditText?.setText(fileNameNoExtension)
        fileNameEditText?.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Runs on every keystroke, so the button state always matches the typed name.
                    checkFileExists()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {}
            }
        )

        // Sets the close button click listener to go back.
        closeButton?.setOnClickListener { mActivity?.supportFragmentManager?.popBackStack() }
        // Sets the export button click listener
        exportButton?.setOnClickListener { exportProject() }
        // Sets the replace button click listener
        replaceButton?.setOnClickListener { exportProject() }
        // Needed because the name was set before the watcher existed.
        checkFileExists()
    }

    /**
     * Chooses one of three states for the name plus the ogg extension in the current folder. With
     * "beat" typed and beat.ogg present, Replace is shown, Export is hidden and an error is set.
     * With no such file, only Export is shown. With an empty name, both are hidden.
     */
    private fun checkFileExists() {
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isNotEmpty()) {
            val ext = getString(R.string.extension_ogg)
            val fileNameWithExt = "$fileName.$ext"
            val newFile = File(currentDirectory?.path, fileNameWithExt)
            if (newFile.exists()) {
                replaceButton?.visibility = View.VISIBLE
                exportButton?.visibility = View.GONE
                fileNameEditText?.error = getString(R.string.file_already_exists)
            } else {
                replaceButton?.visibility = View.GONE
                exportButton?.visibility = View.VISIBLE
                fileNameEditText?.error = null
            }
        } else {
            replaceButton?.visibility = View.GONE
            exportButton?.visibility = View.GONE
            fileNameEditText?.error = getString(R.string.no_file_name)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_export_ogg_before_api_29, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_folder -> {
                // The dialog gets the current folder as the place for the new folder.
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
     * Sets the layout manager, then loads the current folder.
     */
    private fun initItemList() {
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(mActivity)
        filesRecyclerView?.layoutManager = layoutManager
        refreshFileList()
    }

    /**
     * A null path changes nothing. The path is saved before its existence is checked; onCreate
     * re-checks it when reading it back. A missing folder falls back to the storage root, then the
     * title, button state and list are refreshed.
     */
    private fun setDirPath(dirPath: String?) {
        if (dirPath != null) {
            currentDirectory = File(dirPath)
            val settings = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = settings.edit()
            editor.putString(
                getString(
                    R.string.prefs_export_ogg_last_folder_path
                ), dirPath
            )
            editor.apply()
            if (currentDirectory?.exists() != true) {
                currentDirectory = File(externalStorageFolder?.path)
            }
            if (currentDirectory != null && currentDirectory!!.exists()) {
                directoryUpTitle?.text = currentDirectory?.path
                mUpDirectoryAllowed = true
                // The same name may or may not exist in the new folder, so the buttons are
                // re-evaluated.
                checkFileExists()
                loadFileList(currentDirectory?.path)
            }
        }
    }

    /**
     * Reloads the current folder; used after delete, rename and export.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    /**
     * Builds the list with directories first, then ogg files, each group in sorted order, and
     * installs a new adapter. A missing or unlistable folder gives an empty list.
     */
    private fun loadFileList(dirPath: String?) {
        items = ArrayList()

        // Add only directories
        val f = File(dirPath)
        val files = if (f.exists()) f.listFiles() else null
        if (files != null) {
            // Sorted in place by File order, which compares paths.
            files.sort()
            for (file in files) {
                if (file.isDirectory) {
                    items.add(ExportOggFilesAdapter.Item(file.path, file.name, false))
                }
            }

            // Add only files and only with allowedExtensions
            for (file in files) {
                if (file.isFile) {
                    // Takes the last dot-separated part, lowercased: "Beat.Mix.OGG" gives "ogg". A
                    // name with no dot yields the whole name.
                    val ext = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[file.name.split("\\.".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1].lowercase(Locale.ROOT)
                    if (allowedExtensions.contains(ext)) {
                        items.add(ExportOggFilesAdapter.Item(file.path, file.name, false))
                    }
                }
            }
        }
        // Action codes from the adapter: 0 opens a folder or picks a file, 1 deletes, 2 renames, 3
        // opens in another app. Any other code is ignored.
        val clickListener: ExportOggFilesAdapter.MyOnItemClickListener = object : ExportOggFilesAdapter.MyOnItemClickListener {
            override fun onItemClick(item: ExportOggFilesAdapter.MyViewHolder, position: Int, itemPath: String?, clickAction: Int) {
                if (itemPath != null) {
                    when (clickAction) {
                        // Item clicked
                        0 -> {
                            val file = File(itemPath)
                            if (file.isDirectory) {
                                if (file.canRead()) setDirPath(file.path) else {
                                    val builder = AlertDialog.Builder(requireContext())
                                    builder.setTitle(R.string.file_dialog_directory_cannot_be_read)
                                    builder.setPositiveButton(android.R.string.ok) { dialog, which -> }
                                    builder.show()
                                }
                            } else {
                                // Picking beat.ogg puts "beat" in the field. The watcher then
                                // finds the file and shows Replace.
                                fileNameEditText?.setText(removeExtension(file.name))
                            }
                        }

                        // Delete
                        1 -> FragmentsUtils.showDeleteDialogFragment(
                            activity,
                            itemPath,
                            object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                override fun onFileDeleted(fileDeleted: Boolean, message: String?) {
                                    // The list is reloaded whatever the outcome of the delete.
                                    refreshFileList()
                                }
                            })

                        // Rename
                        2 -> FragmentsUtils.showRenameDialogFragment(
                            activity,
                            itemPath,
                            object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                override fun onFileRenamed(fileRenamed: Boolean, fileName: String?) {
                                    // The list is reloaded whatever the outcome of the rename.
                                    refreshFileList()
                                }
                            })

                        // Open with an external app
                        3 -> openFileWithExternalApp(itemPath)
                    }
                }
            }
        }
        // A new adapter is created on each load rather than reusing the old one.
        filesAdapter = ExportOggFilesAdapter(requireContext(), items, clickListener)
        filesRecyclerView?.adapter = filesAdapter
        filesAdapter?.notifyDataSetChanged()
    }

    /**
     * Matches the exact path; with no match it scrolls to position 0.
     */
    private fun scrollTo(filePath: String?) {
        val findIndex = items.indexOfFirst { it.path == filePath }
        val pos = if (findIndex == -1) 0 else findIndex

        // Scroll to position
        filesRecyclerView?.scrollToPosition(pos)
    }

    private fun toggleSelectDriveLayout() {
        val show = selectDriveLayout?.visibility != View.VISIBLE
        showSelectDriveLayout(show)
    }

    /**
     * Opening rebuilds one button per drive, so drive detection runs again each time. Closing only
     * animates when the panel is visible, and it sets GONE when the slide-out ends.
     */
    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val vi: LayoutInflater =
                mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            selectDriveDrivesLayout?.removeAllViews()
            val storageDrives = getStorageDirectories()
            for (storageDrive in storageDrives) {
                val path: String? = storageDrive.path
                val driveName: String = storageDrive.label
                val newButton: Button =
                    vi.inflate(R.layout.fragment_export_ogg_drive, selectDriveDrivesLayout, false) as Button
                newButton.text = driveName
                newButton.setOnClickListener {
                    // A null path leaves the folder unchanged; the panel still closes.
                    setDirPath(path)
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }
                selectDriveDrivesLayout?.addView(newButton)
            }
            selectDriveLayout?.visibility = View.VISIBLE
            val bottomUp: Animation = AnimationUtils.loadAnimation(
                requireContext(), R.anim.slide_in_bottom
            )
            selectDriveLayout?.startAnimation(bottomUp)
        } else {
            if (selectDriveLayout?.visibility == View.VISIBLE) {
                val bottomDown: Animation = AnimationUtils.loadAnimation(
                    requireContext(), R.anim.slide_out_bottom
                )
                selectDriveLayout?.startAnimation(bottomDown)
                bottomDown.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(arg0: Animation) {
                        selectDriveLayout?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationStart(animation: Animation) {}
                })
            }
        }
    }

    /**
     * Each callback posts its UI work to the UI thread. The later ones first check isAdded, since
     * getString and the views need an attached fragment.
     */
    private val oggVorbisCreatorOnConvertListener = object : OggVorbisConverter.OnConvertListener {
        // Conversion has started, so the bar is hidden and the percentage text takes its place.
        override fun OnStart(wavFilePath: String) {
            mActivity?.runOnUiThread {
                exportWavProgressBar?.visibility = View.GONE
                convertProgressTextView?.visibility = View.VISIBLE
            }
        }

        override fun OnConvert(cpt: Int, total: Int) {
            mActivity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                convertProgressTextView?.text =
                    getString(R.string.compression_with_percent, cpt * 100 / total)
            }
        }

        // The new file now exists, so checkFileExists switches to Replace before the result is
        // shown and the list is reloaded.
        override fun OnFinished(success: Boolean, oggFilePath: String) {
            mActivity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                convertProgressTextView?.visibility = View.GONE
                checkFileExists()
                exportFinished(success, oggFilePath)
            }
        }
    }

    /**
     * The buttons are disabled so no second export starts from this screen while one runs. The
     * temporary midi file goes in the app files directory; the temporary pcm and wav files go in
     * the target folder.
     */
    private fun exportProject(): Boolean {
        val oggVorbisCreator = OggVorbisConverter()
        oggVorbisCreator.addOnConvertListener(oggVorbisCreatorOnConvertListener)
        val fileName = fileNameEditText?.text.toString()
        val oggFileExt = getString(R.string.extension_ogg)
        val file = File(currentDirectory?.path, "$fileName.$oggFileExt")
        exportWavProgressBar?.visibility = View.VISIBLE
        exportButton?.isEnabled = false
        replaceButton?.isEnabled = false

        // Prepare files paths
        val midiExportFolder = currentDirectory?.path
        val oggExportPath = file.path
        // Fixed temporary name, overwritten on every export.
        val midFilePath = mActivity!!.getExternalFilesDir(null)!!.path + File.separator + "export_wav_tmp.mid"
        val tmpPCMFilePath = midiExportFolder + File.separator + "export_wav_tmp.pcm"
        val tmpWavFilePath = midiExportFolder + File.separator + "export_wav_tmp.wav"
        // Midi export, rendering and ogg compression all run off the UI thread; the buttons are
        // re-enabled through OnFinished, or on the UI thread when the midi export fails.
        object : Thread() {
            override fun run() {
                val isMidiExported = MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, midFilePath)
                if (isMidiExported) {
                    // Render the midi file to a wave file with the synthesizer, then compress it to ogg
                    mActivity?.fluidSynthService?.render(midFilePath, tmpPCMFilePath, tmpWavFilePath, 44100.0)
                    // The converter reports progress and the final result through the listener
                    // added above. The wav file is deleted after convert returns.
                    oggVorbisCreator.convert(tmpWavFilePath, oggExportPath, 0.9f)
                    File(tmpWavFilePath).delete()
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano ExportOggDialogFragment::SaveFile ERROR exporting midi file: $midFilePath"
                    )
                    // convert is not called on this path, so the progress bar is hidden and the
                    // export ended here.
                    mActivity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        exportWavProgressBar?.visibility = View.GONE
                        exportFinished(false, oggExportPath)
                    }
                }
            }
        }.start()
        return false
    }

    /**
     * Shows the result, re-enables both buttons and reloads the list so a new file appears.
     */
    private fun exportFinished(exported: Boolean, savedFilePath: String?) {
        if (exported) {
            Toast.makeText(activity, "OGG export success", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, "OGG export failed...", Toast.LENGTH_LONG).show()
        }
        exportButton?.isEnabled = true
        replaceButton?.isEnabled = true
        refreshFileList()
    }

    /**
     * The authority is the package name plus ".provider", and it must match a FileProvider
     * declared by the app. The read grant lets the chosen app open the content URI.
     */
    fun openFileWithExternalApp(path: String?) {
        val file = File(path)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(
            FileProvider.getUriForFile(
                mActivity!!,
                mActivity!!.applicationContext.packageName + ".provider",
                file
            ),
            "audio/ogg"
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Choose an application to open with:"))
    }

    companion object {
        const val TAG: String = "export_ogg_fragment_before_api_29"
        const val ARG_FILE_PATH: String = "file_path"
        /**
         * The path becomes selectedFile. A null path makes onCreate start from the last saved
         * folder.
         */
        fun newInstance(filePath: String?): ExportOggBeforeApi29Fragment {
            val fragment = ExportOggBeforeApi29Fragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }

        /**
         * Cuts at the last dot: "beat.ogg" gives "beat", "a.b.c" gives "a.b" and ".ogg" gives "".
         * A null name, or one of length 0 or 1, is returned unchanged.
         */
        internal fun removeExtension(fileName: String?): String? {
            var fileName = fileName
            if (fileName != null && fileName.length > 1) {
                if (fileName.lastIndexOf(".") >= 0) {
                    fileName = fileName.substring(0, fileName.lastIndexOf("."))
                }
            }
            return fileName
        }
    }
}
