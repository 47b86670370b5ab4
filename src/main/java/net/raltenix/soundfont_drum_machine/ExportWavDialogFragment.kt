/*
 * Shows a dialog that exports the current project as a WAV file to a document the user picks. On
 * first creation it opens the system create-document picker, and the chosen Uri comes back through
 * onActivityResult into createWavFileActivityResult and exportProject. exportProject runs a
 * background thread that writes the project to a temporary MIDI file and asks the activity's
 * fluidSynthService to render it to a temporary WAV. That WAV is then copied to the Uri, and
 * exportFinished is posted back to the UI thread. The views are inflated once in onCreateDialog
 * and looked up in onCreateView, and their buttons are wired in onStart.
 */
package net.raltenix.soundfont_drum_machine

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import java.io.File

import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.UriUtils

class ExportWavDialogFragment : DialogFragment() {
    private lateinit var dstFileUri: Uri
    private var chooseFileButton: Button? = null
    private var closeButton: Button? = null
    private var cancelButton: Button? = null
    private var exportWavTextView: TextView? = null
    private var exportWavProgressBar: ProgressBar? = null
    /**
     * Set in onCreate from the host activity. The nullable cast lets it stay null if there is no
     * host, and every later use goes through ?. calls.
     */
    var mainActivity: MainActivity? = null
    private var menu: Menu? = null
    private var rootView: View? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
        if (savedInstanceState == null) {
            requestSaveFile()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // rootView is created here, and onCreateView returns this same instance instead of
        // inflating again.
        rootView = View.inflate(activity, R.layout.fragment_export_wav, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(getString(R.string.export_wav))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The view was already inflated in onCreateDialog
        setHasOptionsMenu(true)
        // These lookups depend on rootView already being set by onCreateDialog. If it is null,
        // every button stays null and all later ?. calls on them do nothing.
        cancelButton = rootView?.findViewById(R.id.cancelButton)
        closeButton = rootView?.findViewById(R.id.closeButton)
        chooseFileButton = rootView?.findViewById(R.id.chooseFileButton)
        exportWavTextView = rootView?.findViewById(R.id.exportWavTextView)
        exportWavProgressBar = rootView?.findViewById(R.id.exportWavProgressBar)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, replacing the click listeners set by the previous start.
        setupInputs()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(
            mainActivity, getString(R.string.export_wav)
        )
    }

    /**
     * Builds the suggested file name from the stored project name. No stored name gives
     * "project.wav". For "Beat" followed by "." and the project extension, it gives "Beat." plus
     * extension_wav. Matching ignores case, and the last occurrence is cut along with everything
     * after it. A name without the project extension just gets the WAV extension appended.
     */
    private fun requestSaveFile() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        // If the fragment is not attached to an activity, no picker is started.
        activity?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            var currentProjectUserFileName: String? =
                prefs.getString(it.getString(R.string.prefs_project_user_file_name), null)
            val lastIndex: Int
            val fileName = if (currentProjectUserFileName == null) {
                "project.wav"
            } else {
                if (currentProjectUserFileName.contains(
                        "." + getString(R.string.project_file_extension), true
                    )
                ) {
                    lastIndex = currentProjectUserFileName.lastIndexOf(
                        "." + getString(R.string.project_file_extension),
                        currentProjectUserFileName.lastIndex, true
                    )
                    if (lastIndex >= 0) {
                        currentProjectUserFileName = currentProjectUserFileName.substring(0, lastIndex)
                    }
                }
                currentProjectUserFileName.toString() + "." + getString(R.string.extension_wav)
            }
            intent.type = "audio/x-wav"
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            // The request code lets onActivityResult recognise this picker's answer.
            startActivityForResult(intent, ACTION_CREATE_DOCUMENT_EXPORT_WAV)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            "Volcano", ("ExportWavDialogFragment Volcano.onActivityResult()"
                + " requestCode=" + requestCode + ", resultCode=" + resultCode)
        )
        // A cancelled picker or a missing Uri does nothing. The dialog stays open, and
        // chooseFileButton can reopen the picker.
        if (requestCode == ACTION_CREATE_DOCUMENT_EXPORT_WAV && resultCode == Activity.RESULT_OK && data != null) {
            val resultUri = data.data
            if (resultUri != null) {
                createWavFileActivityResult(resultUri)
            }
        }
    }

    private fun setupInputs() {
        // exportProject hides cancelButton and chooseFileButton while it works. exportFinished
        // later shows closeButton.
        cancelButton?.setOnClickListener { dismiss() }
        closeButton?.setOnClickListener { dismiss() }
        chooseFileButton?.setOnClickListener { requestSaveFile() }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.fragment_export_wav, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
        this.menu = menu
    }

    /**
     * Exports the project to the document chosen by the user.
     */
    fun createWavFileActivityResult(fileUri: Uri) {
        Log.d("Volcano", "Volcano ExportWavFragment::createWavFileActivityResult() fileUri=" + fileUri.path)
        exportProject(fileUri)
    }

    /**
     * Temporary files go to the external app files directory, or to internal filesDir when that is
     * unavailable. The fixed names mean each export reuses the same paths.
     */
    private fun exportProject(dstFileUri: Uri) {
        val tmpDirPath = mainActivity?.getExternalFilesDir(null)?.path ?: mainActivity?.filesDir?.path
        exportWavTextView?.visibility = VISIBLE
        exportWavProgressBar?.visibility = VISIBLE
        cancelButton?.visibility = GONE
        chooseFileButton?.visibility = GONE

        // MIDI export, rendering and copying all do file I/O, so they run off the UI thread. View
        // changes are sent back with runOnUiThread.
        object : Thread() {
            override fun run() {
                val midiTmpFileName = "export_wav_tmp.mid"
                val srcMidiFilePath = tmpDirPath + File.separator + midiTmpFileName
                // Returns whether the temporary MIDI file was written. False takes the else
                // branch, which shows a toast and reports failure.
                val midiFileExported = MainActivityProjectUtils.exportProjectToMidi(
                    mainActivity?.midiProject, srcMidiFilePath
                )
                Log.d(
                    "Volcano",
                    "Volcano ExportWavFragment::exportProject() midiFileExported=$midiFileExported"
                )
                var fileExported = false
                if (midiFileExported) {
                    // Tmp PCM file
                    val wavTmpFileName = "export_wav_tmp.pcm"
                    // The temporary .pcm path is passed as the second argument to render.
                    val srcSoundFontFilePath = tmpDirPath + File.separator + wavTmpFileName
                    // WAV file
                    var wavTmpPath = tmpDirPath + File.separator
                    wavTmpPath += "tmp.wav"
                    val sampleRate = 44100.0
                    // The render result is not checked. fileExported below reflects only the copy
                    // done by UriUtils.writePath.
                    mainActivity?.fluidSynthService?.render(srcMidiFilePath, srcSoundFontFilePath, wavTmpPath, sampleRate)
                    Log.d("Volcano", "Volcano ExportWavFragment::exportProject() WAV FILE created")

                    // Delete Tmp MIDI
                    val midiFile = File(srcMidiFilePath)
                    // The temporary MIDI file is removed before the copy. Delete results are
                    // ignored here and for the WAV below.
                    midiFile.delete()
                    Log.d("Volcano", "Volcano ExportWavFragment::exportProject() Tmp MIDI file deleted")

                    // Copy Tmp WAV file to user's path
                    fileExported = UriUtils.writePath(mainActivity, wavTmpPath, dstFileUri)

                    // Delete Tmp WAV
                    val wavFile = File(wavTmpPath)
                    wavFile.delete()

                    // exportFinished changes views, so it must run on the UI thread.
                    mainActivity?.runOnUiThread { exportFinished(fileExported) }
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano ExportWavDialogFragment::SaveFile ERROR exporting midi file: $srcMidiFilePath"
                    )
                    mainActivity?.runOnUiThread {
                        Toast.makeText(mainActivity, "Tmp MIDI file not created", Toast.LENGTH_SHORT).show()
                        exportFinished(false)
                    }
                }
            }
        }.start()
    }

    /**
     * Sets the final state: the progress views are hidden, closeButton is shown and cancelButton
     * stays hidden. On success, the success text is shown and chooseFileButton is hidden. On
     * failure, the failure text is shown and chooseFileButton returns so the user can pick another
     * target.
     */
    internal fun exportFinished(success: Boolean) {
        closeButton?.visibility = VISIBLE
        cancelButton?.visibility = GONE
        chooseFileButton?.visibility = if (success) GONE else VISIBLE
        exportWavTextView?.visibility = GONE
        exportWavProgressBar?.visibility = GONE
        rootView?.findViewById<View>(R.id.fileExportedTextView)?.visibility =
                if (success) VISIBLE else GONE
        rootView?.findViewById<View>(R.id.fileNotExportedTextView)?.visibility =
                if (success) GONE else VISIBLE
    }

    companion object {
        private const val ARG_FILE_PATH = "file_path"
        const val TAG = "export_wav_fragment"
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult.
         */
        val ACTION_CREATE_DOCUMENT_EXPORT_WAV = 325
        /**
         * Stores filePath in the fragment arguments under ARG_FILE_PATH.
         */
        fun newInstance(filePath: String?): ExportWavDialogFragment {
            val fragment = ExportWavDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
