/*
 * Lets the user browse folders and move a file or folder into the chosen one. The path argument
 * fixes the source and the starting directory in onCreate. onStart finds the views, fills the list
 * and wires the buttons. Each navigation step replaces currentDirectory and rebuilds both the list
 * and the move button's enabled state. A move copies the source recursively and deletes the
 * original only after the copy exists, then reports the outcome to the listener given through
 * setListener.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.util.Arrays

import net.raltenix.files_dialogs.adapters.MoveFileDialogFragmentAdapter

class MoveFileDialogFragment : DialogFragment() {

    private var file: File? = null
    private var fragmentActivity: FragmentActivity? = null
    /**
     * Folder being browsed, and the folder the source will be moved into; every navigation step
     * replaces it and then calls refreshProjectsList.
     */
    private var currentDirectory: File? = null
    private var rootView: View? = null
    private var pathTextView: TextView? = null
    private var moveButton: Button? = null
    private var closeButton: Button? = null
    private var projectsRecyclerView: RecyclerView? = null

    private var directoryUpLayout: ViewGroup? = null

    /**
     * Stays null until setListener is called; it is not saved in the arguments, so a recreated
     * fragment sends no callbacks until it is set again.
     */
    private var listener: MoveFileDialogFragmentListener? = null

    interface MoveFileDialogFragmentListener {
        /**
         * fileMoved is true only when both the copy and the deletion of the original succeeded;
         * dstPath is the intended destination even when the move failed.
         */
        fun onFileMoved(fileMoved: Boolean, dstPath: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragmentActivity = activity

        // If the path names neither an existing file nor a directory, currentDirectory stays null
        // and the fallback below applies, but file still holds that path.
        arguments?.let {
            it.getString(ARGS_FILE_PATH)?.let { path ->
                file = File(path)

                // get the current directory...
                file?.let { file ->
                    if (file.isFile) {
                        currentDirectory = file.parentFile
                        // ...if directory, current
                    } else if (file.isDirectory) {
                        currentDirectory = file
                    }
                }
            }
        }

        // ... maybe is nil, we set it to root if not
        if (currentDirectory == null) {
            currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        // Inflated once per dialog; its child views are looked up later in onStart, which runs
        // after onCreateDialog.
        rootView = View.inflate(activity, R.layout.dialog_fragment_move_file, null) as ViewGroup

        builder.setView(rootView)

        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_move)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the dialog becomes visible, so the list is rebuilt and the
        // listeners are attached again from the current directory.
        pathTextView = rootView?.findViewById<TextView>(R.id.pathTextView)

        // On the first start the list is filled before setupInputs has found moveButton, so the
        // refreshInputs call inside refreshProjectsList does nothing then; setupInputs ends with
        // its own refreshInputs call for that reason.
        initProjectsList()
        setupInputs()
    }

    private fun initProjectsList() {
        val layoutManager = LinearLayoutManager(fragmentActivity)

        projectsRecyclerView = rootView?.findViewById<RecyclerView>(R.id.projectsRecyclerView)
        projectsRecyclerView?.layoutManager = layoutManager

        refreshProjectsList()
    }

    private fun refreshProjectsList() {
        // Shows the path, updates the move button, then lists only the subdirectories of
        // currentDirectory.
        pathTextView?.text = currentDirectory?.path

        refreshInputs()

        // only directories are listed
        val files = currentDirectory?.listFiles(FilenameFilter { dir, name -> File(dir, name).isDirectory })

        // listFiles returns null when the folder cannot be listed, and the adapter then receives
        // null. File sorts by comparing path names, so on Android "B" comes before "a".
        if (files != null) {
            Arrays.sort(files)
        }
        // A new adapter is built on every refresh, and its click callback below drives the
        // navigation.
        projectsRecyclerView?.adapter = MoveFileDialogFragmentAdapter(fragmentActivity, files,
                object : MoveFileDialogFragmentAdapter.MyOnItemClickListener {
                    override fun onItemClick(item: MoveFileDialogFragmentAdapter.MyViewHolder, path: String?, action: Int) {
                        path?.let {
                            // Only action 0 (open the folder) is handled; any other action value
                            // is ignored.
                            if (action == 0) {
                                val file = File(path)
                                if (file.isDirectory) {
                                    // An unreadable folder is not entered; an alert is shown and
                                    // currentDirectory is left as it was.
                                    if (file.canRead()) {
                                        currentDirectory = file
                                        refreshProjectsList()
                                    } else {
                                        androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                                                .setTitle(getString(R.string.file_dialog_directory_cannot_be_read))
                                                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                                                .show()
                                    }
                                } else {
                                    // Reached when the clicked path is no longer a directory, for
                                    // example when it was removed after the list was built.
                                    Toast.makeText(fragmentActivity, "Item is not a directory, neither a file...", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                })
    }

    private fun setupInputs() {
        directoryUpLayout = rootView?.findViewById<ViewGroup>(R.id.directoryUpLayout)

        // Goes up one level only if the parent exists and can be read; at the filesystem root
        // parentFile is null and a click does nothing.
        directoryUpLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                currentDirectory?.let {
                    if (it.parentFile != null && it.parentFile.exists()) {
                        if (currentDirectory != null && currentDirectory?.parentFile != null && currentDirectory?.parentFile?.canRead()!!) {
                            currentDirectory = currentDirectory?.parentFile
                            refreshProjectsList()
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                                    .show()
                        }
                    }
                }
            }
        })

        moveButton = rootView?.findViewById(R.id.moveButton)
        moveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (file != null && file!!.exists()) {
                    // The destination keeps the source name, so moving /sdcard/a/b.txt while
                    // browsing /sdcard/c targets /sdcard/c/b.txt.
                    val newFile = File(currentDirectory, file?.name)

                    if (!newFile.exists()) {
                        // copy the file
                        val copied = try {
                            // copyRecursively handles a single file or a whole tree. Its failures,
                            // including an existing target, are IOExceptions and are turned into
                            // false here.
                            file?.copyRecursively(newFile) ?: false
                        } catch (e: IOException) {
                            false
                        }

                        // delete source file
                        var deleted = false
                        // The original is deleted only after the copy reported success and the
                        // destination exists, so a failed copy never removes the source. The
                        // listener then receives the deletion result as fileMoved.
                        if (copied && newFile.exists()) {
                            deleted = file?.deleteRecursively() ?: false

                            if (deleted) {
                                // OK, removed the original, show toast
                                Toast.makeText(fragmentActivity, getString(R.string.file_dialog_file_moved), Toast.LENGTH_LONG).show()

                                // dismiss
                                dismiss()
                            } else {
                                // Shown when the copy worked but deleting the original did not;
                                // the dialog stays open.
                                Toast.makeText(fragmentActivity, getString(R.string.file_dialog_file_not_moved), Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Warn here
                            Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR copied newFile not exists: ${newFile.path}")
                        }

                        // notify
                        listener?.onFileMoved(deleted, newFile.path)
                    } else {
                        // Warn here
                        Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR newFile exists: ${newFile.path}")
                    }
                } else {
                    // Warn here
                    Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR file not exists: ${file?.path}")
                }
            }
        })

        closeButton = rootView?.findViewById(R.id.closeButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })

        refreshInputs()
    }

    private fun refreshInputs() {
        // With a null file there is nothing to move, and a folder cannot move into itself, so
        // the button stays disabled.
        val newFile = file?.takeIf { currentDirectory?.startsWith(it) != true }?.let { File(currentDirectory, it.name) }
        moveButton?.isEnabled = newFile != null && !newFile.exists()
    }

    fun setListener(renameListener: MoveFileDialogFragmentListener) {
        listener = renameListener
    }

    companion object {
        var TAG = "file_dialog_move_file_dialog_fragment"

        const val ARGS_FILE_PATH = "filePath"

        /**
         * The path travels in the arguments Bundle, so it is restored if the fragment is
         * recreated. A null path leaves nothing to move and starts browsing at external storage.
         */
        fun newInstance(filePath: String?): MoveFileDialogFragment {
            val fragment = MoveFileDialogFragment()

            val args = Bundle()
            args.putString(ARGS_FILE_PATH, filePath)

            fragment.arguments = args

            return fragment
        }
    }
}
