/*
 * Exports the current MIDI project as an Ogg Vorbis file at a location the user picks in the
 * system document picker. On first creation it launches a create-document request through the
 * activity's launcher and pre-fills a file name. exportProject takes the destination Uri and
 * starts a background thread that writes a temporary MIDI file, renders it to WAV through the
 * synth service and compresses that WAV to Ogg. The converter listener hops back to the UI thread
 * to show progress and to call exportOggFinished, which copies the temporary Ogg to the stored
 * dstFileUri before exportFinished switches the dialog to its result state.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.io.File
import net.raltenix.androidliboggvorbis.OggVorbisConverter
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.UriUtils

class ExportOggDialogFragment : DialogFragment() {

    private var rootView: View? = null

    private var mActivity: MainActivity? = null

    private var cancelButton: Button? = null
    private var closeButton: Button? = null
    private var chooseFileButton: Button? = null
    private var exportFileNameTextView: TextView? = null

    private var exportWavTextView: TextView? = null
    private var exportWavProgressBar: ProgressBar? = null
    private var convertProgressTextView: TextView? = null

    private var dstFileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast yields null only when the fragment has no activity; any other host activity
        // type makes it throw.
        mActivity = activity as MainActivity?

        if (savedInstanceState == null) {
            requestActivityResult()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // rootView is inflated here because DialogFragment runs onCreateDialog before
        // onCreateView, and onCreateView only looks up children of this view and returns it.
        rootView = View.inflate(activity, R.layout.fragment_export_ogg, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(getString(R.string.export_ogg))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If rootView were still null, every view field would stay null and the later safe calls
        // would silently do nothing.
        cancelButton = rootView?.findViewById(R.id.cancelButton)
        closeButton = rootView?.findViewById(R.id.closeButton)
        chooseFileButton = rootView?.findViewById(R.id.chooseFileButton)
        exportFileNameTextView = rootView?.findViewById(R.id.exportFileNameTextView)

        exportWavTextView = rootView?.findViewById(R.id.exportWavTextView)
        exportWavProgressBar = rootView?.findViewById(R.id.exportWavProgressBar)
        convertProgressTextView = rootView?.findViewById(R.id.convertProgressTextView)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set again on every start; setOnClickListener replaces any earlier
        // listener, so repeated calls don't stack up.
        setupInputs()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(
            mActivity,
            getString(R.string.export_ogg)
        )
    }

    private fun setupInputs() {
        cancelButton?.setOnClickListener {
            dismiss()
        }

        closeButton?.setOnClickListener {
            dismiss()
        }

        chooseFileButton?.setOnClickListener {
            // Reopens the picker, which matters after a failed export, when exportFinished shows
            // this button again.
            requestActivityResult()
        }
    }

    private fun requestActivityResult() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)

        intent.type = "audio/ogg"
        activity?.let { context ->
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val userFileName = sharedPrefs.getString(
                context.getString(R.string.prefs_project_user_file_name),
                null
            )

            // For a stored name "beat.mid", removeExtension gives "beat", which is followed by a
            // dot and the extension string resource; with no stored name the title is
            // "export.ogg".
            val exportFileName: String = userFileName?.let {
                "${removeExtension(it) ?: ""}.${getString(R.string.extension_ogg)}"
            } ?: run { "export.ogg" }

            intent.putExtra(
                Intent.EXTRA_TITLE,
                exportFileName
            )

            // The chosen Uri goes to the activity's launcher callback, not to this fragment
            // directly.
            mActivity?.exportOggActivityResultLauncher?.launch(intent)
        }
    }

    /**
     * These callbacks come from the converter, which is driven from the export thread, so each one
     * posts its UI changes with runOnUiThread.
     */
    private var oggVorbisCreatorOnConvertListener =
        object : OggVorbisConverter.OnConvertListener {
            override fun OnStart(wavFilePath: String) {
                mActivity?.runOnUiThread {
                    exportWavProgressBar?.visibility = View.GONE
                    convertProgressTextView?.visibility = View.VISIBLE
                }
            }

            override fun OnConvert(cpt: Int, total: Int) {
                mActivity?.runOnUiThread {
                    convertProgressTextView?.text =
                        mActivity?.getString(R.string.compression_with_percent, (cpt * 100) / total)
                }
            }

            override fun OnFinished(success: Boolean, oggFilePath: String) {
                mActivity?.runOnUiThread {
                    convertProgressTextView?.visibility = View.GONE
                    exportOggFinished(success, oggFilePath)
                }
            }
        }

    /**
     * The return value is always false; success or failure is reported later through
     * exportFinished, once the background work ends.
     */
    fun exportProject(dstFileUri: Uri): Boolean {
        this.dstFileUri = dstFileUri

        val oggCreator = OggVorbisConverter()
        oggCreator.addOnConvertListener(oggVorbisCreatorOnConvertListener)

        exportFileNameTextView?.text = UriUtils.getFileName(activity, dstFileUri)
        exportFileNameTextView?.visibility = View.VISIBLE
        exportWavTextView?.visibility = View.VISIBLE
        exportWavProgressBar?.visibility = View.VISIBLE

        // Disabled while the export runs; exportFinished enables it again.
        chooseFileButton?.isEnabled = false

        // Prefers the app-specific external files directory and falls back to internal storage
        // when that is unavailable.
        val tmpDirPath: String? =
            mActivity?.getExternalFilesDir(null)?.path ?: mActivity?.filesDir?.path

        val tmpDir = tmpDirPath?.let { File(it) }
        Log.d("Volcano", "Volcano ExportOggDialogFragment::exportProject() tmpDirPath=$tmpDirPath, exists=${tmpDir?.exists()}")

        val midiFilePathTmp = tmpDirPath + File.separator + "export_wav_tmp.mid"
        // Render MIDI -> WAV -> OGG off the UI thread; completion is reported via the convert listener
        object : Thread() {
            override fun run() {
                if (MainActivityProjectUtils.exportProjectToMidi(
                        mActivity?.midiProject,
                        midiFilePathTmp
                    )
                ) {
                    Log.d("Volcano", "Volcano ExportOggDialogFragment::exportProject() MIDI file rendered")

                    val wavFilePathPcmTmp =
                        tmpDirPath + File.separator + "export_wav_tmp.pcm"
                    val wavFilePathTmp =
                        tmpDirPath + File.separator + "export_wav_tmp.wav"
                    // Temporary files use fixed names, so leftovers from an earlier export are
                    // removed before rendering writes to them again.
                    File(wavFilePathPcmTmp).delete()
                    File(wavFilePathTmp).delete()
                    // The synth renders the MIDI file at 44100 Hz, producing a raw PCM file and a
                    // WAV file.
                    mActivity?.fluidSynthService?.render(
                        midiFilePathTmp,
                        wavFilePathPcmTmp,
                        wavFilePathTmp,
                        44100.0
                    )

                    Log.d("Volcano", "Volcano ExportOggDialogFragment::exportProject() wav file rendered")
                    File(midiFilePathTmp).delete()

                    Log.d("Volcano", "Volcano ExportOggDialogFragment::exportProject() WAV file well rendered")

                    val oggFilePathTmp = tmpDirPath + File.separator + "export_ogg_tmp.ogg"

                    // Quality 0.9 on the converter's scale; on this path the dialog is finished
                    // only by the listener's OnFinished callback, not by this thread.
                    oggCreator.convert(wavFilePathTmp, oggFilePathTmp, 0.9f)

                    Log.d("Volcano", "Volcano ExportOggDialogFragment::exportProject() tmpDirPath=$tmpDirPath")
                    // The temporary WAV is removed once convert returns.
                    File(wavFilePathTmp).delete()
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano ExportOggDialogFragment::SaveFile ERROR exporting midi file: $midiFilePathTmp"
                    )
                    // When the MIDI export fails, conversion is skipped and the dialog goes
                    // straight to its failure state on the UI thread.
                    mActivity?.runOnUiThread { exportFinished(false) }
                }
            }
        }.start()

        return false
    }

    /**
     * The temporary Ogg is copied to dstFileUri only when the converter reported success, and it
     * is deleted in both cases, so exported stays false whenever conversion or copying fails.
     */
    private fun exportOggFinished(oggTmpFileExported: Boolean, oggTmpFilePath: String?) {
        Log.d("Volcano", "Volcano ExportOggDialogFragment.exportOggFinished oggTmpFileExported: $oggTmpFileExported, oggTmpFilePath: $oggTmpFilePath")
        var exported = false
        if (oggTmpFileExported) {
            exported = UriUtils.writePath(mActivity, oggTmpFilePath, dstFileUri)
        }
        oggTmpFilePath?.let { File(it).delete() }
        exportFinished(exported)
    }

    private fun exportFinished(exported: Boolean) {
        // This runs on the UI thread from both the MIDI failure path and the conversion finish
        // path.
        Log.d("Volcano", "Volcano ExportWavDialogFragment::exportFinished(exported=$exported) destination Uri name=${UriUtils.getFileName(activity, dstFileUri)}")

        closeButton?.visibility = View.VISIBLE
        cancelButton?.visibility = View.GONE
        // After a failure the choose button stays visible and enabled, so the user can pick
        // another destination and retry; after success it is hidden.
        chooseFileButton?.visibility = if (exported) View.GONE else View.VISIBLE
        chooseFileButton?.isEnabled = true

        exportWavTextView?.visibility = View.GONE
        exportWavProgressBar?.visibility = View.GONE

        // Exactly one of the two result messages is shown.
        rootView?.findViewById<View>(R.id.fileExportedTextView)?.visibility =
            if (exported) View.VISIBLE else View.GONE
        rootView?.findViewById<View>(R.id.fileNotExportedTextView)?.visibility =
            if (exported) View.GONE else View.VISIBLE
    }

    companion object {
        const val TAG = "export_ogg_dialog_fragment"

        const val ARG_FILE_PATH = "file_path"

        /**
         * Removes everything from the last dot onward: "song.mid" becomes "song", "a.b.c" becomes
         * "a.b", "notes" is unchanged, and ".x" becomes an empty string.
         */
        internal fun removeExtension(fileName: String?): String? {
            // If the name is null or too short, do nothing and return the name
            if (fileName == null || fileName.length <= 1) {
                return fileName
            }

            // index of the last . (dot) character
            val lastDotIndex = fileName.lastIndexOf(".")

            // If the . is not found, do nothing and return the name
            return if (lastDotIndex < 0) {
                fileName
            } else fileName.substring(0, fileName.lastIndexOf("."))
        }

        /**
         * The path is stored in the arguments bundle, which Android keeps when it recreates the
         * fragment.
         */
        fun newInstance(filePath: String?): ExportOggDialogFragment {
            val fragment = ExportOggDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
