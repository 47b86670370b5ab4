/*
 * Asks for a new name and renames a file inside its own folder. The edit field is prefilled with
 * the current name. After every edit the target path is checked again, which enables or disables
 * the rename button and sets or clears an error on the field. A click calls File.renameTo, tells
 * the listener the result, then dismisses the dialog on success or shows a failure toast. Views
 * are found and wired in onCreateDialog right after inflation, so setupInputs depends on rootView
 * being set first.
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

class RenameFileDialogFragment : DialogFragment() {

    private var file: File? = null
    private var rootView: ViewGroup? = null
    private var fileNameEditText: EditText? = null
    private var listener: RenameFileDialogFragmentRenameListener? = null
    private var renameButton: View? = null
    private var mActivity: FragmentActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // A missing or null path leaves file null, so the field starts empty and renaming is
            // never attempted.
            arguments?.getString(ARG_FILE_PATH)?.let {
                file = File(it)
            }
        }

        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity

        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_rename_file, null) as ViewGroup

        builder.setView(rootView)

        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_rename)

        // Must run after rootView is inflated above, because setupInputs looks up every view from
        // it.
        setupInputs()

        // Create the AlertDialog object and return it
        return dialog
    }

    private fun setupInputs() {
        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)

        val filename = file?.name

        fileNameEditText?.setText(filename)

        // The cursor goes before the last dot so the extension is easy to keep: "photo.jpg" puts
        // it at index 5. A name without a dot puts the cursor at the end.
        if (filename != null && filename.contains(".")) {
            fileNameEditText?.setSelection(filename.lastIndexOf("."))
        } else {
            fileNameEditText?.setSelection(filename?.length ?: 0)
        }

        // add listener for check/disable Rename button
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence,
                                       start: Int,
                                       before: Int,
                                       count: Int) {

            }

            // Runs after every edit, so the button state always matches the current text.
            override fun afterTextChanged(s: Editable) {
                refreshInputs()
            }
        })

        renameButton = rootView?.findViewById<View>(R.id.renameButton)
        renameButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (file != null && file!!.exists()) {
                    // The text is used as typed, and the new path always stays in the same parent
                    // folder.
                    val newFile = File(file?.parent, fileNameEditText?.text.toString())

                    // When the rename is attempted, the listener hears the result before the
                    // toast, with the target path even when renameTo returned false.
                    if (!newFile.exists()) {
                        // try to rename the file

                        val renamed = file?.renameTo(newFile) ?: false

                        // notify
                        listener?.onFileRenamed(renamed, newFile.path)

                        if (renamed) {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_renamed), Toast.LENGTH_LONG).show()

                            dismiss()
                        } else {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_not_renamed), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // already exists
                        Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR file '" + newFile.path + "' already exists")
                    }
                } else {
                    Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR source file '" + file?.path + "' not exists")
                }
            }
        })

        val ibtnClose = rootView?.findViewById<View>(R.id.closeButton)
        ibtnClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        // With the name unchanged the target is the file itself and it exists, so the button
        // starts disabled and no error is shown.
        refreshInputs()
    }

    /**
     * Empty text disables the button and shows an error. An existing target other than the source
     * disables it and shows an error. The unchanged name disables it with no error. Any other name
     * enables it.
     */
    private fun refreshInputs() {
        if (fileNameEditText?.text.toString().isNotEmpty()) {
            // Example: parent /sdcard and text "b.txt" give /sdcard/b.txt.
            val dstPath = StringBuilder().append(file?.parent).append(File.separator).append(fileNameEditText?.text.toString()).toString()

            val dstFile = File(dstPath)

            // if not exists, enable rename button
            if (!dstFile.exists()) {
                renameButton?.isEnabled = true

                // hide error on fileNameEditText
                fileNameEditText?.error = null
            } else {
                // disable rename button
                renameButton?.isEnabled = false

                // show error on fileNameEditText if not same as original filename
                if (dstFile.path != file?.path) {
                    fileNameEditText?.error = getString(R.string.file_dialog_file_already_exists)
                } else {
                    // hide error on fileNameEditText
                    fileNameEditText?.error = null
                }
            }
        } else {
            renameButton?.isEnabled = false

            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
        }
    }

    /**
     * The listener is kept only in this field and is not saved, so a recreated fragment needs it
     * set again.
     */
    fun setRenameListener(renameListener: RenameFileDialogFragmentRenameListener) {
        listener = renameListener
    }

    interface RenameFileDialogFragmentRenameListener {
        /**
         * fileRenamed is the renameTo result; path is the target path whether or not the rename
         * worked.
         */
        fun onFileRenamed(fileRenamed: Boolean, path: String?)
    }

    companion object {
        // tag
        const val TAG = "rename_file_dialog_fragment"

        // args
        private const val ARG_FILE_PATH = "filePath"

        /**
         * The path is stored in the arguments Bundle so that onCreate can read it back after
         * recreation.
         */
        fun newInstance(filePath: String?): RenameFileDialogFragment {
            // Create new fragment
            val fragment = RenameFileDialogFragment()

            // args
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)

            fragment.arguments = args

            return fragment
        }
    }
}
