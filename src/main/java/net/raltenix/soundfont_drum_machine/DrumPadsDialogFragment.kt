/*
 * Shows a dialog for changing the drum pad grid's width and height, one step at a time, with each
 * value kept between 1 and 10. onCreate keeps the host MainActivity and onCreateDialog inflates
 * the layout; onStart then fills the two counters and wires the four plus and minus buttons. Each
 * click writes the new value into the project's drumPadsMap, updates the labels and asks the
 * visible DrumPadsFragment to rebuild its layout.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

class DrumPadsDialogFragment : AppCompatDialogFragment() {

    /**
     * The host activity, cast in onCreate. Every read and write of padsWidth and padsHeight goes
     * through this reference, so a host of another type fails the cast.
     */
    private var mActivity: MainActivity? = null
    /**
     * Set in onCreateDialog and read in onStart, so onStart relies on the dialog having been
     * created first.
     */
    private var mRootView: ViewGroup? = null
    private var mWidthTextView: TextView? = null
    private var mHeightTextView: TextView? = null

    companion object {

        const val TAG = "drum_pads_dialog_fragment"

        fun newInstance(): DrumPadsDialogFragment {
            return DrumPadsDialogFragment()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =  AlertDialog.Builder(context)
        val inflater = View.inflate(activity, R.layout.dialog_fragment_drum_pads, null) as ViewGroup

        this.mRootView = inflater

        builder.setView(inflater)

        val dialog = builder.create()

        dialog.setTitle(getString(R.string.drum_pads_settings))

        return dialog
    }

    /**
     * Runs again on every start, so the labels are refilled from the model and the listeners are
     * set again each time. Example: at width 10, plus keeps 10; at width 1, minus keeps 1. With no
     * project the value falls back to 0, so minus leaves 0 and plus gives 1, but the write-back
     * through the null chain does nothing.
     */
    override fun onStart() {
        super.onStart()

        // Width
        this.mWidthTextView = this.mRootView?.findViewById(R.id.widthTextView)
        this.mWidthTextView?.text = this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth.toString()

        mRootView?.findViewById<ImageButton>(R.id.widthMinusImageButton)
            ?.setOnClickListener {
                var padsWidth = this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth ?: 0
                if (padsWidth > 1) padsWidth--

                this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth = padsWidth
                this.mWidthTextView?.text = padsWidth.toString()

                this.refreshPads()
            }
        mRootView?.findViewById<ImageButton>(R.id.widthPlusImageButton)
            ?.setOnClickListener {
                var padsWidth = this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth ?: 0
                if (padsWidth < 10) padsWidth++

                this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth = padsWidth
                // Reads the width back from the model rather than from the local value, and
                // refreshes the height label too.
                this.mWidthTextView?.text = this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth.toString()
                this.mHeightTextView?.text = this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight.toString()

                this.refreshPads()
            }

        // Height
        this.mHeightTextView = this.mRootView?.findViewById(R.id.heightTextView)
        this.mHeightTextView?.text = this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight.toString()

        this.mRootView?.findViewById<ImageButton>(R.id.heightMinusImageButton)
            ?.setOnClickListener {
                var padsHeight = this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight ?: 0
                if (padsHeight > 1) padsHeight--

                this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight = padsHeight
                this.mWidthTextView?.text = this.mActivity?.getMidiProject()?.drumPadsMap?.padsWidth?.toString()
                this.mHeightTextView?.text = padsHeight.toString()

                this.refreshPads()
            }
        this.mRootView?.findViewById<ImageButton>(R.id.heightPlusImageButton)
            ?.setOnClickListener {
                var padsHeight = this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight ?: 0
                if (padsHeight < 10) padsHeight++

                this.mActivity?.getMidiProject()?.drumPadsMap?.padsHeight = padsHeight
                this.mHeightTextView?.text = padsHeight.toString()

                this.refreshPads()
            }
    }

    /**
     * Looks up DrumPadsFragment by its tag in the activity's fragment manager; if no such fragment
     * is attached, the safe calls make this a no-op.
     */
    private fun refreshPads() {
        val drumPadsFragment = this.mActivity?.supportFragmentManager?.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
        drumPadsFragment?.initPadsLayout()
    }

}
