/*
 * Lets the user browse storage, pick a folder and a file name, and export the current project
 * there as an Ogg Vorbis file. onCreate picks the starting folder, and onStart builds the list and
 * wires the inputs. setDirPath then saves each visited folder and reloads a list of subfolders and
 * .ogg files, while checkFileExists switches between the Export and Replace buttons as the name
 * changes. exportProject starts a background thread that writes a temporary MIDI file, renders it
 * to WAV and converts that to Ogg; the converter listener posts progress and the result back to
 * the UI, where exportFinished re-enables the buttons and refreshes the list. A slide-up panel
 * built from storageDirectories lets the user jump to another storage root.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import net.raltenix.androidliboggvorbis.OggVorbisConverter
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.adapters.ExportOggFilesAdapter
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

/**
 * The host activity is cast to MainActivity in onCreate, so this fragment can only be attached to
 * a MainActivity; the export thread reads the project and the synth service from it.
 */
class ExportOggFragment : Fragment() {
    /**
     * Null until the end of onCreate; the converter callbacks and the export thread check or
     * dereference it to reach the UI thread.
     */
    internal var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var menu: Menu? = null
    /**
     * Root of primary external storage; it is the first drive entry and the fallback folder
     * whenever the current one does not exist.
     */
    private var externalStorageFolder: File? = null
    /**
     * Folder being shown, and the folder the .ogg file is written to; after onCreate only
     * setDirPath changes it.
     */
    private var currentDirectory: File? = null
    /**
     * Set only from the argument path; it gives the starting folder, the default file name and the
     * row scrolled to on start.
     */
    private var selectedFile: File? = null
    /**
     * Empty string when no file path was passed in, so the name field then starts blank.
     */
    private var fileNameNoExtension: String? = null

    /**
     * Compared against lowercased extensions in loadFileList, so only files whose extension
     * matches this single entry are listed.
     */
    private var allowedExtensions = ArrayList<String>()
    private var filesAdapter: ExportOggFilesAdapter? = null
    /**
     * Replaced by a new list on every load and handed to a new adapter; scrollTo searches this
     * list by path.
     */
    private var items = ArrayList<ExportOggFilesAdapter.Item>()

    private var mUpDirectoryAllowed: Boolean = false

    // Listener that reports the progress of the Ogg Vorbis conversion
    private val oggVorbisCreatorOnConvertListener =
        object : OggVorbisConverter.OnConvertListener {
            // Fires once rendering is done and conversion starts, so the indeterminate WAV
            // progress bar gives way to the percentage text.
            override fun OnStart(wavFilePath: String) {
                if (mActivity != null) {
                    // Converter callbacks come from the export thread, so UI changes are posted to
                    // the UI thread. Callbacks that run after the view has been destroyed are
                    // ignored.
                    mActivity!!.runOnUiThread { // Switch from the export progress bar to the conversion progress text
                        if (view == null) return@runOnUiThread
                        val exportWavProgressBar =
                            requireView().findViewById<ProgressBar>(R.id.exportWavProgressBar)
                        exportWavProgressBar.visibility = View.GONE
                        val convertProgressTextView =
                            requireView().findViewById<TextView>(R.id.convertProgressTextView)
                        convertProgressTextView.visibility = View.VISIBLE
                    }
                }
            }

            // Percentage uses integer division, e.g. cpt 30 of total 120 gives 30 * 100 / 120 =
            // 25; fractions are truncated.
            override fun OnConvert(cpt: Int, total: Int) {
                if (mActivity != null) {
                    mActivity!!.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        // Update UI with progress value
                        val convertProgressTextView =
                            requireView().findViewById<TextView?>(R.id.convertProgressTextView)
                        convertProgressTextView?.text = getString(
                            R.string.compression_with_percent,
                            cpt * 100 / total
                        )
                    }
                }
            }

            // Runs on success and failure alike, so the progress text is always hidden and the
            // buttons are always re-enabled here.
            override fun OnFinished(success: Boolean, oggFilePath: String) {
                if (mActivity != null) {
                    mActivity!!.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        val convertProgressTextView =
                            requireView().findViewById<TextView>(R.id.convertProgressTextView)
                        convertProgressTextView.visibility = View.GONE
                        // Checked before exportFinished because the new .ogg file now exists,
                        // which swaps the Export button for Replace for the same name.
                        checkFileExists()
                        exportFinished(success, oggFilePath)
                    }
                }
            }
        }

    // Inner class that holds info about a device storage location
    inner class DriveData {
        /**
         * Null for the default entry when externalStorageFolder is null.
         */
        var path: String? = null
        var label: String = ""

        constructor(p: String?, l: String) {
            path = p
            label = l
        }
    }

    //Return a list of valid/usable external drives
    private val storageDirectories: List<DriveData>
        get() {
            // The default storage entry is always first, so the list is never empty.
            val results = mutableListOf<DriveData>()
            // Add default storage location
            results.add(DriveData(externalStorageFolder?.path,DEFAULT_EXTERNAL_STORAGE_LOCATION_NAME))

            //A list for external SD cards.
            val rv = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //Method 1 for KitKat & above: use getExternalFilesDirs()
                val externalDirs = mActivity?.getExternalFilesDirs(null) ?: arrayOf()
                val rawStoragePath = Environment.getExternalStorageDirectory().absolutePath
                for (file in externalDirs) {
                    if (file == null) continue
                    // Keeps the part before "/Android", e.g.
                    // "/storage/sdcard1/Android/data/pkg/files" becomes "/storage/sdcard1", the
                    // root of that volume.
                    val path =
                        file.path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[0]
                    // On Lollipop and above this is whether the volume is removable; below it,
                    // whether the volume is mounted.
                    val state =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Environment.isExternalStorageRemovable(
                            file
                        )
                        else Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(file)
                    // Volumes under the primary storage path (compared case-insensitively) are
                    // skipped, since the default entry already covers them.
                    if (!path.lowercase().startsWith(rawStoragePath.lowercase()) &&
                        state
                    ) {
                        rv.add(path)
                    }
                }
            }

            // The mount fallback runs only when the first method found no extra volume, which
            // includes every device below KitKat.
            if (rv.isEmpty()) {
                //Method 2 for all versions: read the output of the mount command
                val output = StringBuilder()
                try {
                    // The pipeline runs through a shell. Any failure is caught and printed, and this
                    // fallback then adds nothing.
                    val process = ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start()
                    // The output is read only after the process has exited.
                    process.waitFor()
                    val bin = process.inputStream
                    val buffer = ByteArray(1024)
                    while (true) {
                        val reader = bin.read(buffer)
                        if (reader == -1) break
                        output.append(String(buffer))
                    }
                    bin.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val lines = output.toString()
                // Trimming drops spaces and control characters, so output that is only whitespace
                // adds no drives.
                if (lines.trim { it <= ' ' }.isNotEmpty()) {
                    val devicePoints = lines.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    for (voldPoint in devicePoints) {
                        // Takes the third space-separated token of each line as the mount point;
                        // for a line shaped "device on /mnt/x type vfat" that is "/mnt/x".
                        val devPoints = voldPoint.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        rv.add(devPoints[2])
                    }
                }
            }

            // Extra drives have no friendly name, so their path is used as the button label.
            for (s in rv) results.add(DriveData(s, s))
            return results
        }

    /** Lifecycle Methods  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get base directory
        externalStorageFolder = Environment.getExternalStorageDirectory()

        // The list is rebuilt rather than appended to, so creating the fragment again does not
        // duplicate the entry.
        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.extension_ogg))

        // Set current folder and file
        val filePath = arguments?.getString(ARG_FILE_PATH)
        // With an argument path, the file's parent folder becomes the starting folder and the file
        // itself is preselected.
        if (filePath != null) {
            selectedFile = File(filePath)
            currentDirectory = selectedFile!!.parentFile
        }

        // Set the default folder if we don't have a current one selected
        if (currentDirectory == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(getActivity() as Context)
            val lastPath =
                prefs.getString(getActivity()?.getString(R.string.prefs_export_ogg_last_folder_path), null)
            if (lastPath != null) {
                val defaultDirFile = File(lastPath)
                // A saved folder that no longer exists is ignored, and the code falls through to
                // the storage root below.
                if (defaultDirFile.exists()) {
                    currentDirectory = defaultDirFile
                }
            }
        }

        // Set the default to the root of storage if last isn't set
        if (currentDirectory == null) {
            currentDirectory = externalStorageFolder
        }

        // Check for currently selected export file
        fileNameNoExtension = selectedFile?.nameWithoutExtension ?: ""

        // Get activity
        mActivity = getActivity() as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true)  // this fragment should be registered to handle options menu events.
        rootView = inflater.inflate(R.layout.fragment_export_ogg, container, false)
        return rootView
    }

    // Setup and initialise the fragment
    override fun onStart() {
        super.onStart()
        // Attaches the layout manager and loads the list; setDirPath then saves the folder,
        // updates the header and loads the list again.
        initItemList()
        setDirPath(currentDirectory?.path)
        // Posting defers the scroll until after the RecyclerView has laid out the new adapter; if
        // the preselected file is not listed, scrollTo goes to the top.
        requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)?.post {
            scrollTo(
                selectedFile?.path
            )
        }
        // Runs after setDirPath so the header, the list and the current folder are set before the
        // name field is filled and checked.
        setupInputs()
    }

    override fun onResume() {
        super.onResume()

        //set the export title as the ActionBar subtitle, keeping the project name as title.
        MainActivityToolbarUtils.setSubTitleWithProjectNameAsTitle(
            mActivity,
            getString(R.string.export_ogg)
        )
    }

    private fun setupInputs() {
        // Set up the directory up link
        requireView()
            .findViewById<RelativeLayout>(R.id.directoryUpLayout)
            .setOnClickListener {
                // Handle the links click event
                if (currentDirectory?.parentFile?.exists() == true) {
                    if (currentDirectory?.parentFile?.canRead() != true) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.file_dialog_directory_cannot_be_read)
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .show()
                    } else {
                        // Move up one directory
                        setDirPath(currentDirectory?.parentFile?.path)
                    }
                }
            }

        // Set up default filename
        requireView()
            .findViewById<AppCompatEditText?>(R.id.fileNameEditText)
            ?.setText(fileNameNoExtension)

        // Every edit rechecks whether the name already exists, so the Export/Replace buttons and
        // the field error follow the typing.
        requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { checkFileExists() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // Handle the action buttons - Close
        requireView().findViewById<AppCompatButton>(R.id.closeButton).setOnClickListener {
            mActivity?.supportFragmentManager?.popBackStack()
        }

        // Handle the action buttons - Export
        requireView().findViewById<AppCompatButton?>(R.id.exportButton)?.setOnClickListener {
            // Export and Replace run the same export; only one is visible at a time, and the
            // converter writes over an existing file at that path.
            exportProject()
        }

        // Handle the action buttons - Replace
        requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.setOnClickListener {
            exportProject()
        }

        //set the initial visibility of the 'replace' and 'export' buttons.
        checkFileExists()
    }

    // Set up the replace and export button depending on if the file name exists
    private fun checkFileExists() {
        // Three outcomes: an existing name shows Replace with a warning, a new name shows Export,
        // and an empty name hides both, e.g. "beat" with beat.ogg present in the folder shows
        // Replace.
        val fileNameInput = requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
        val fileName = "${fileNameInput?.text}"
        // Hiding both buttons for an empty name keeps an export from starting with a file called
        // just ".ogg".
        if (fileName.isNotEmpty()) {
            val filename = fileName +
                    "." + getString(R.string.extension_ogg)
            val file = File(currentDirectory?.path, filename)
            if (file.exists()) {
                requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton?>(R.id.exportButton)?.visibility =
                    View.GONE
                // Warn if file already exists
                requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
                    ?.error = getString(R.string.file_already_exists)
            } else {
                requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility =
                    View.GONE
                requireView().findViewById<AppCompatButton?>(R.id.exportButton)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)?.error = null
            }
        } else {

            requireView().findViewById<AppCompatButton?>(R.id.replaceButton)?.visibility =
                View.GONE
            requireView().findViewById<AppCompatButton?>(R.id.exportButton)?.visibility =
                View.GONE
            requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
                ?.error = getString(R.string.no_file_name)
        }
    }

    /** Menu Handling  */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_export_ogg, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so the fragment holds the inflated menu.
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_create_folder -> {
                // The folder dialog is given the current path, so new folders are created inside
                // the folder being shown.
                FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
                return true
            }

            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /** Local Methods  */

// Create a LinearLayoutManager and attach it to the RecyclerView,
// then create a new Adapter for the RecyclerView
    private fun initItemList() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)
        // The layout manager must be set before the adapter that refreshFileList attaches can lay
        // out rows.
        recyclerView.layoutManager = linearLayoutManager
        refreshFileList()
    }

// Sets the directory to explore then refresh the file list
    private fun setDirPath(dirPath: String?) {
        // A null path is ignored, leaving the current folder and list unchanged.
        if (dirPath != null) {
            currentDirectory = File(dirPath)
            val prefs = PreferenceManager.getDefaultSharedPreferences(getActivity() as Context)
            val editor = prefs.edit()
            // The path is saved before its existence is checked, so a missing folder can be saved;
            // onCreate skips a saved folder that is missing.
            editor.putString(
                getString(R.string.prefs_export_ogg_last_folder_path),
                dirPath
            ) // Persist last location
            editor.apply()
            // A missing folder falls back to the storage root; if that is missing too, the header
            // and list are left as they were.
            if (currentDirectory?.exists() != true) {
                currentDirectory = File(externalStorageFolder?.path)
            }
            if (currentDirectory?.exists() == true) {
                val directoryUpView =
                    requireView().findViewById<AppCompatTextView>(R.id.directoryUpTitle)
                directoryUpView.text = currentDirectory?.path
                mUpDirectoryAllowed = true
                // The same name may or may not exist in the new folder, so the buttons are
                // rechecked.
                checkFileExists()
                loadFileList(currentDirectory?.path)
            }
        }
    }

// Updates the file list view
    fun refreshFileList() {
        // Public so other code can reload the current folder, e.g. after renaming, deleting or
        // creating entries.
        loadFileList(currentDirectory?.path)
    }

// File list methods
// Load the file list for the supplied path: directories first, then files with an allowed extension
    private fun loadFileList(dirPath: String?) {
        items = ArrayList()

        var listFile: Array<File>? = null
        val directory = File(dirPath)
        // listFiles returns null for a folder that cannot be listed, which leaves the list empty.
        if (directory.exists()) {
            listFile = directory.listFiles()
        }

        if (listFile != null) {
            // Sorted by File's natural path order, then split into two passes so all folders come
            // before all files.
            listFile.sort()
// Adding Directories
            for (item in listFile) {
                if (item.isDirectory) {
                    items.add(
                        ExportOggFilesAdapter.Item(
                            item.path,
                            item.name,
                            false
                        )
                    )
                }
            }

            // files
            for (item in listFile) {
                if (item.isFile) {
                    // Get the file extension
                    val parts = item.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val fileExtension = parts[parts.size - 1].lowercase()
                    // Check the file extension
                    if (allowedExtensions.contains(fileExtension)) {
                        items.add(
                            ExportOggFilesAdapter.Item(
                                item.path,
                                item.name,
                                false
                            )
                        )
                    }
                }
            }
        }

        //Create view adapter
        filesAdapter = ExportOggFilesAdapter(
            requireContext(), items,
            object : ExportOggFilesAdapter.MyOnItemClickListener {
                override fun onItemClick(item: ExportOggFilesAdapter.MyViewHolder, position: Int, itemPath: String?, type: Int) {
                    // Click type codes: 0 is a row tap, 1 delete, 2 rename and 3 open with another
                    // app.
                    when (type) {
                        0 -> // Tapped on item row (eg a file/directory)
                            if (itemPath != null) {
                                val file = File(itemPath)
                                if (file.isDirectory) {
                                    if (file.canRead()) {
                                        setDirPath(file.path)
                                    } else {
                                        AlertDialog.Builder(requireContext())
                                            .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                                            .show()
                                    }
                                } else {
                                    // Set the filename on the export dialog
                                    val fileNameInput =
                                        requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
                                    // Setting the text fires the TextWatcher, so tapping an
                                    // existing file switches the buttons to Replace.
                                    fileNameInput?.setText(removeExtension(file.name))
                                }
                            }

                        // Rename action
                        2 -> if (itemPath != null) {
                            FragmentsUtils.showRenameDialogFragment(
                                getActivity(), itemPath,
                                object :
                                    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                    override fun onFileRenamed(
                                        fileRenamed: Boolean,
                                        path: String?
                                    ) {
                                        // The list is reloaded whatever the rename result, so the
                                        // rows always match the disk.
                                        refreshFileList()
                                    }
                                })
                        }

                        // Delete action
                        1 -> if (itemPath != null) {
                            FragmentsUtils.showDeleteDialogFragment(
                                getActivity(), itemPath,
                                object :
                                    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                    override fun onFileDeleted(
                                        fileDeleted: Boolean,
                                        path: String?
                                    ) {
                                        // As with rename, the list reloads whether or not the file
                                        // was deleted.
                                        refreshFileList()
                                    }
                                })
                        }

                        // Open action
                        3 -> if (itemPath != null) {
                            openFileWithExternalApp(itemPath)
                        }
                    }
                }
            }
        )
        val recyclerView = requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)
        recyclerView?.adapter = filesAdapter
        // A new adapter is attached on every load, so the whole list is redrawn, not only changed
        // rows.
        filesAdapter?.notifyDataSetChanged()
    }

    private fun scrollTo(filePath: String?) {
        // A path that is not in the list, or a null path, scrolls to the first row.
        var index = items.indexOfFirst { it.path == filePath }
        if (index < 0) index = 0
        requireView().findViewById<RecyclerView?>(R.id.filesRecyclerView)?.scrollToPosition(index)
    }

    // Show or Hide the Select Drive Layout - eg a list of drives to explore
    private fun toggleSelectDriveLayout() {
        val selectDriveLayout = requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
        // A missing layout counts as hidden, so the toggle then tries to show the panel.
        val visible = selectDriveLayout == null || selectDriveLayout.visibility != View.VISIBLE
        showSelectDriveLayout(visible)
    }

    // Toggle the visibility of the selectDriveLayout layout, updating the drive list
    private fun showSelectDriveLayout(visible: Boolean) {
        if (visible) {
// add drive  buttons
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            requireView().findViewById<LinearLayout?>(R.id.selectDriveDrivesLayout)?.removeAllViews()

            // The drive list is rebuilt each time the panel opens, so newly mounted volumes
            // appear.
            for (driveData in storageDirectories) {
                val path = driveData.path
                val label = driveData.label
                val selectDriveDriveButton = inflater.inflate(
                    R.layout.fragment_export_ogg_drive,
                    requireView().findViewById(R.id.selectDriveDrivesLayout),false
                    ) as Button
                selectDriveDriveButton.text = label
                selectDriveDriveButton.setOnClickListener {
                    // Handle the button click event
                    setDirPath(path)
                    // After jumping to the chosen drive the panel is toggled again, which hides
                    // it.
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }
                requireView().findViewById<LinearLayout?>(R.id.selectDriveDrivesLayout)?.addView(selectDriveDriveButton)
            }

            // show 'drive select' dialog
            requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.visibility = View.VISIBLE
            val bottomUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom)
            requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)?.startAnimation(bottomUp)
        } else {
            // hide 'drive select' dialog
            val selectDriveLayout =
                requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
            // Hiding applies only when the panel is visible; it is set to GONE at the end of the
            // slide-out animation so the animation stays visible while it plays.
            if (selectDriveLayout != null && selectDriveLayout.visibility == View.VISIBLE) {
                val bottomDown =
                    AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom)
                requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
                    ?.startAnimation(bottomDown)
                bottomDown.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(arg0: Animation) {
                        val selectDriveLayout =
                            requireView().findViewById<RelativeLayout?>(R.id.selectDriveLayout)
                        if (selectDriveLayout != null) {
                            selectDriveLayout.visibility = View.GONE
                        }
                    }
                })
            }
        }
    }

    fun openFileWithExternalApp(path: String) {
        val f = File(path)
        val intent = Intent(Intent.ACTION_VIEW)
        // The content URI's authority is the app's package name plus ".provider"; the read grant
        // flag below lets the chosen app open the file through that URI.
        val uri: Uri = FileProvider.getUriForFile(
            mActivity!!,
            mActivity!!.getApplicationContext().getPackageName() + ".provider",
            f
        )
        intent.setDataAndType(uri, "audio/ogg")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(
            Intent.createChooser(
                intent,
                "Choose an application to open with:"
            )
        )
    }


    // Export to OGG, creates a new file or overwrite an existing one
    private fun exportProject(): Boolean {

        // Create the Ogg Vorbis converter
        val mOggCreator = OggVorbisConverter()
        // A new converter is made per export, and it reports through the shared listener, which
        // updates the UI.
        mOggCreator.addOnConvertListener(oggVorbisCreatorOnConvertListener)

        // Generate the total filename
        val fileNameInput = requireView().findViewById<AppCompatEditText?>(R.id.fileNameEditText)
        // The extension is appended to the typed name, e.g. "beat" gives "beat.ogg" in the current
        // folder.
        val fileName = "${fileNameInput?.text}.${getString(R.string.extension_ogg)}"
        val oggFile = File(currentDirectory?.path, fileName )

        // Export to wav and convert to Ogg Vorbis
        val exportWavProgressBar =
            requireView().findViewById<ProgressBar>(R.id.exportWavProgressBar)
        exportWavProgressBar.visibility = View.VISIBLE
        val exportButton = requireView().findViewById<AppCompatButton>(R.id.exportButton)
        // Both buttons stay disabled until exportFinished runs, so a second export cannot start
        // while one is in progress.
        exportButton.isEnabled = false
        val replaceButton = requireView().findViewById<AppCompatButton>(R.id.replaceButton)
        replaceButton.isEnabled = false
        // The paths are read on the UI thread before the worker starts, so browsing elsewhere
        // during the export does not change where the file is written.
        val directoryPath: String? = currentDirectory?.getPath()
        val oggPath: String = oggFile.getPath()
        // Export wav
        val tmpMidi: String = mActivity!!.getExternalFilesDir(null)!!
            .getPath() + File.separator + "export_wav_tmp.mid"
        val thread: Thread = object : Thread() {
            override fun run() {
                // Runs on a background thread: the project is written to a temporary MIDI file,
                // rendered to WAV in the target folder, then converted to Ogg. If the MIDI export
                // fails, nothing is rendered and the export is reported as failed on the UI
                // thread.
                if (MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, tmpMidi)) {
                    // The raw render and the WAV are written next to the target .ogg, under fixed
                    // names in that folder.
                    val wavPreTmp: String = (directoryPath + File.separator
                            + "export_wav_tmp.pcm")
                    val wavTmp = "$directoryPath${File.separator}export_wav_tmp.wav"
                    // The MIDI is rendered at 44100 Hz through the activity's synth service; the
                    // converter then reads the resulting WAV.
                    mActivity?.fluidSynthService?.render(
                        tmpMidi,
                        wavPreTmp,
                        wavTmp, 44100.0
                    )
                    mOggCreator.convert(wavTmp, oggPath, 0.9f)
                    val wavTmpFile = File(wavTmp)
                    // The WAV is deleted after the conversion call returns, so only the .ogg is
                    // left for the user.
                    wavTmpFile.delete()
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano ExportOggDialogFragment::SaveFile ERROR exporting midi file: $tmpMidi"
                    )
                    // On this path the converter never runs and its listener never fires, so the
                    // progress bar is hidden and the failure is reported here.
                    mActivity?.runOnUiThread {
                        if (view != null) {
                            exportWavProgressBar.visibility = View.GONE
                            exportFinished(false, oggPath)
                        }
                    }
                }
            }
        }
        thread.start()
        // Always returns false; the click handlers ignore the result.
        return false
    }

    // Show popup on completion of ogg export
    private fun exportFinished(success: Boolean, oggFilePath: String) {
        if (success) {
            // The toast only reports the outcome; the list refresh below shows the new file on
            // success.
            Toast.makeText(getActivity() as Context, "OGG export success", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(getActivity() as Context, "OGG export failed...", Toast.LENGTH_LONG)
                .show()
        }

        // Re-enable the buttons
        val exportButton = requireView().findViewById<AppCompatButton>(R.id.exportButton)
        exportButton.isEnabled = true
        val replaceButton = requireView().findViewById<AppCompatButton>(R.id.replaceButton)
        replaceButton.isEnabled = true
        // Reloads the folder so a newly written .ogg appears in the list.
        refreshFileList()
    }


    companion object {
        /**
         * Bundle key for the path of a file to preselect; onCreate reads it.
         */
        const val ARG_FILE_PATH = "file_path"
        private const val DEFAULT_EXTERNAL_STORAGE_LOCATION_NAME = "Default"

        /**
         * A null path stores no usable value, so the fragment then opens at the last saved folder
         * or the storage root.
         */
        fun newInstance(filePath: String?): ExportOggFragment {
            val fragment = ExportOggFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }

// Generate a filename without a file extension
        internal fun removeExtension(s: String?): String? {
            // Null and one-character names are returned unchanged; otherwise everything from the
            // last dot is cut, e.g. "a.b.ogg" gives "a.b" and ".ogg" gives "".
            var s = s
            // Only handle names longer than one character
            if (s != null && s.length > 1) {
                // Remove the extension from filenamed files
                val extensionPosition = s.lastIndexOf(".")
                if (extensionPosition >= 0) {
                    s = s.substring(0, s.lastIndexOf("."))
                }
            }
            return s
        }

        /**
         * Tag other code can use to find this fragment in the fragment manager.
         */
        const val TAG: String = "export_ogg_fragment"
    }
}
