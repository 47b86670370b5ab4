/*
 * Lets the user type a folder name and creates that folder inside a parent directory whose path
 * comes in through the fragment arguments. newInstance stores the path and onCreate turns it into
 * a File. onCreateDialog inflates the layout and only then wires the inputs, so the views exist
 * only after the dialog is built. Every text edit re-runs validation, which enables the create
 * button only for a non-empty name that does not exist yet. A click makes the folder and reports
 * the outcome to the listener set through setListener.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class CreateDirectoryDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_FILE_PATH = "filePath"

        const val TAG = "create_directory_dialog_fragment"

        /**
         * The path may be null; onCreate then leaves parentDirectory null, and a click on the
         * create button only logs.
         */
        fun newInstance(filePath: String?): CreateDirectoryDialogFragment {
            return CreateDirectoryDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FILE_PATH, filePath)
                }
            }
        }
    }

    private var rootView: ViewGroup? = null

    private var parentDirectory: File? = null
    private var directoryNameEditText: EditText? = null
    private var createButton: View? = null
    private var mActivity: FragmentActivity? = null

    private var listener: CreateDirectoryDialogFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_FILE_PATH)?.let {
            parentDirectory = File(it)
        }
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_create_directory, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_new_folder)
        // Must run after rootView is assigned, because every view lookup goes through it.
        setupInputs()
        return dialog
    }

    private fun setupInputs() {
        directoryNameEditText = rootView?.findViewById(R.id.directoryNameEditText)
        directoryNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {
                refreshInputs()
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
        })
        createButton = rootView?.findViewById(R.id.createButton)
        createButton?.setOnClickListener {
            // The parent is checked again at click time because it may have been removed since the
            // dialog opened; a missing parent only logs and leaves the dialog open.
            if (parentDirectory?.exists() == true) {
                val file = File(parentDirectory?.path, directoryNameEditText?.text.toString())
                if (!file.exists()) {
                    // mkdir makes a single level, so it returns false when an intermediate folder
                    // is missing, e.g. for the name "a/b" when "a" does not exist.
                    val success = file.mkdir()
                    // The listener hears about both success and failure, before the toast; on
                    // failure the dialog stays open so the user can try again.
                    listener?.onFileCreated(success, file.path)
                    if (success) {
                        Toast.makeText(mActivity, getString(R.string.file_dialog_folder_created), Toast.LENGTH_LONG).show()
                        dismiss()
                    } else {
                        Toast.makeText(mActivity, getString(R.string.file_dialog_folder_not_created), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Reached only if the folder appeared after the last validation, because
                    // refreshInputs disables the button for names that already exist.
                    Log.d("Volcano", "Volcano CreateDirectoryDialogFragment::setupInputs onClick ERROR file '${file.path}' already exists")
                }
            } else {
                Log.d("Volcano", "Volcano CreateDirectoryDialogFragment::setupInputs onClick ERROR source file '${parentDirectory?.path}' not exists")
            }
        }
        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener {
            dismiss()
        }

        // With an empty field, this disables the button and shows the empty-name error before any
        // typing.
        refreshInputs()
    }

    /**
     * Runs once at setup and after each edit; it sets the button state and the field error from
     * the typed name alone.
     */
    private fun refreshInputs() {
        val directoryName = directoryNameEditText?.text.toString()
        if (directoryName.isNotEmpty()) {
            val path = parentDirectory?.path + File.separator + directoryName
            val directoryFile = File(path)
            if (!directoryFile.exists()) {
                createButton?.isEnabled = true
                directoryNameEditText?.error = null
            } else {
                createButton?.isEnabled = false
                // java.io.File drops repeated and trailing separators, so a name made only of
                // separators, e.g. "/", gives parent + "//", which normalizes back to the parent
                // path; that case disables the button without showing an error.
                if (directoryFile.path != parentDirectory?.path) {
                    directoryNameEditText?.error = getString(R.string.file_dialog_folder_already_exists)
                } else {
                    directoryNameEditText?.error = null
                }
            }
        } else {
            createButton?.isEnabled = false
            directoryNameEditText?.error = getString(R.string.file_dialog_folder_name_can_not_be_empty)
        }
    }

    /**
     * The host must call this after creating the fragment; without it the folder is still created,
     * but no one is told.
     */
    fun setListener(renameListener: CreateDirectoryDialogFragmentListener) {
        this.listener = renameListener
    }

    interface CreateDirectoryDialogFragmentListener {
        fun onFileCreated(directoryCreated: Boolean, path: String?)
    }
}
