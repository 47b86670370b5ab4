/*
 * Shows a small export menu whose buttons each hand off to FragmentsUtils with the host activity
 * and then dismiss the dialog. MIDI export starts a request straight away, while WAV and OGG open
 * their own dialogs with a MainActivity request code that tells the two apart. The close button
 * only dismisses.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatDialogFragment
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils

class ExportDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null

    companion object {

        const val TAG = "export_dialog_fragment"

        fun newInstance(): ExportDialogFragment {
            val frag = ExportDialogFragment()
            // Gives the fragment an empty arguments bundle; nothing in this class reads it.
            frag.arguments = Bundle()

            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The listeners are attached to the inflated view after create(); the AlertDialog holds
        // that same view, so the clicks still reach these handlers.
        val builder = AlertDialog.Builder(activity)
        val inflater = View.inflate(activity, R.layout.dialog_fragment_export, null)

        builder.setView(inflater)

        val dialog = builder.create()

        inflater.findViewById<ImageButton>(R.id.closeImageButton)
            ?.setOnClickListener { dismiss() }
        inflater.findViewById<Button>(R.id.exportMidiButton)
            ?.setOnClickListener {
                FragmentsUtils.requestExportMidiActivityResult(mActivity)
                dismiss()
            }
        inflater.findViewById<Button>(R.id.exportWavButton)
            ?.setOnClickListener {
                FragmentsUtils.showExportWavDialogFragment(mActivity,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV)
                dismiss()
            }
        inflater.findViewById<Button>(R.id.exportOggButton)
            ?.setOnClickListener {
                // Unlike the other two handlers, this one asserts the activity is non-null, so
                // clicking here with no host activity throws a NullPointerException.
                FragmentsUtils.showExportOggFragment(mActivity!!,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG)
                dismiss()
            }
        return dialog
    }
}
