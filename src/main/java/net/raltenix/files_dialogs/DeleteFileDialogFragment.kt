/*
 * Shows a confirmation dialog that deletes one file, named by the path passed to newInstance and
 * read back in onCreate. onCreateDialog inflates the layout and then wires the inputs. It shows
 * the file name and enables the delete button only if the file exists when the dialog is built. A
 * click deletes the file, shows a toast, reports the result to the listener set through
 * setDeleteListener, and closes the dialog only on success.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class DeleteFileDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_FILE_PATH = "filePath"

        const val TAG = "delete_file_dialog_fragment"

        /**
         * A null path leaves file null, so the name stays blank and the delete button stays
         * disabled.
         */
        fun newInstance(filePath: String?): DeleteFileDialogFragment {
            return DeleteFileDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FILE_PATH, filePath)
                }
            }
        }
    }

    private var rootView: ViewGroup? = null

    private var file: File? = null
    private var fileNameTextView: TextView? = null
    private var deleteButton: View? = null
    private var fragmentActivity: FragmentActivity? = null

    private var listener: DeleteFileDialogFragmentDeleteListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_FILE_PATH)?.let {
            file = File(it)
        }
        fragmentActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_delete_file, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_delete)
        setupInputs()
        return dialog
    }

    private fun setupInputs() {
        fileNameTextView = rootView?.findViewById(R.id.fileNameTextView)
        fileNameTextView?.text = file?.name
        deleteButton = rootView?.findViewById(R.id.deleteButton)
        deleteButton?.setOnClickListener {
            // The && short-circuits, so delete is tried only for a file that exists; a missing
            // file or a null path counts as not deleted. java.io.File.delete also fails on a
            // directory that is not empty.
            val fileDeleted = file?.exists() == true && file?.delete() == true
            val stringId = if (fileDeleted) R.string.file_dialog_file_deleted else R.string.file_dialog_file_not_deleted
            val text = getString(stringId)
            Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
            // The listener is told after the toast, whatever the result; on failure the dialog
            // stays open.
            listener?.onFileDeleted(fileDeleted, file?.path)
            if (fileDeleted) {
                dismiss()
            }
        }
        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener {
            dismiss()
        }

        refreshInputs()
    }

    private fun refreshInputs() {
        // Runs only once, from setupInputs, so the button state reflects the file when the dialog
        // was created, not at click time.
        deleteButton?.isEnabled = file?.exists() == true
    }

    /**
     * Without a listener the file is still deleted, but only the toast reports it.
     */
    fun setDeleteListener(deleteListener: DeleteFileDialogFragmentDeleteListener) {
        this.listener = deleteListener
    }

    interface DeleteFileDialogFragmentDeleteListener {
        fun onFileDeleted(fileDeleted: Boolean, path: String?)
    }
}
