/*
 * Shows a dialog that creates a subfolder inside the directory passed to newInstance. The root
 * view is inflated in onCreateDialog, and onStart and the helpers find their widgets in it. Each
 * text change calls checkValidFolderName, which disables the create button while File(mDirPath,
 * name) already exists. Creating runs mkdirs, then asks the save-project and export-MIDI
 * fragments, when the fragment manager finds them by tag, to refresh their file lists.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File

class FolderCreateDialogFragment : AppCompatDialogFragment() {
    private var mDirPath: String? = null
    private var mRootView: View? = null
    private var mActivity: MainActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // mDirPath stays null if the argument is missing.
            mDirPath = arguments?.getString(ARG_DIR_PATH)
        }
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_folder_create, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.create_folder)
        // The subtitle shows the directory the folder will be created in.
        val textView = mRootView?.findViewById<TextView>(R.id.subTitleTextView) // subTitleTextView
        textView?.text = mDirPath
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val editText = mRootView?.findViewById<EditText>(R.id.folderNameEditText) //folderNameEditText
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                checkValidFolderName()
            }
        })
        val closeButton = mRootView?.findViewById<Button>(R.id.closeButton)
        val createButton = mRootView?.findViewById<Button>(R.id.createButton)
        closeButton?.setOnClickListener { dismiss() }
        createButton?.setOnClickListener {
            // createDir runs before dismiss, so the list refresh uses mActivity while the dialog
            // is still attached.
            createDir()
            dismiss()
        }
        // Runs once at start so the create button matches the current text before any typing.
        checkValidFolderName()
    }

    private fun checkValidFolderName() {
        val editText = mRootView?.findViewById<EditText>(R.id.folderNameEditText) //folderNameEditText
        val folderName: String = editText?.text.toString()
        val newFileDir = File(mDirPath, folderName)
        val folderExistsTextView = mRootView?.findViewById<TextView>(R.id.folderExistsTextView) //folderExistsTextView
        val createButton = mRootView?.findViewById<Button>(R.id.createButton)
        // For an empty name, File(mDirPath, "") resolves to mDirPath itself, which normally
        // exists. The button is then disabled, but the "exists" message stays hidden because the
        // name is empty.
        if (newFileDir.exists()) {
            createButton?.isEnabled = false
            folderExistsTextView?.visibility = if (folderName.isEmpty()) GONE else VISIBLE
        } else {
            createButton?.isEnabled = true
            folderExistsTextView?.visibility = GONE
        }
    }

    /**
     * mkdirs also creates any missing parent directories. A toast appears only when it reports
     * success, and failure is silent. The other fragments' lists are refreshed either way.
     */
    private fun createDir() {
        val editText = mRootView?.findViewById<EditText>(R.id.folderNameEditText) // folder edit text
        val folderName: String = editText?.text.toString()
        val newFileDir = File(mDirPath, folderName)
        if (!newFileDir.exists()) {
            val fileCreated = newFileDir.mkdirs()
            if (fileCreated) {
                Toast.makeText(mActivity, "Directory created", Toast.LENGTH_SHORT).show()
            }
        }
        // Refresh file list in SaveProjectFragment
        val saveProjectFragment = mActivity?.supportFragmentManager
            ?.findFragmentByTag("save_project_fragment") as SaveProjectFragment?
        saveProjectFragment?.refreshFileList()

        // Refresh file list in ExportMidiFragment
        val exportMidiFragment = mActivity?.supportFragmentManager
            ?.findFragmentByTag("export_midi_fragment") as ExportMidiFragment?
        exportMidiFragment?.refreshFileList()
    }

    companion object {
        private const val ARG_DIR_PATH = "dir_path"
        const val TAG = "folder_create_dialog_fragment"
        /**
         * Passes the target directory to onCreate through the fragment arguments.
         */
        fun newInstance(dirPath: String?): FolderCreateDialogFragment {
            val fragment = FolderCreateDialogFragment()
            val args = Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }
}
