/*
 * Shows the help/about screen: it inflates a layout, makes links in two text views respond to
 * taps, and sets the toolbar title each time it resumes.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class HelpAboutFragment : Fragment() {
    private var rootView: View? = null

    /**
     * Assigned in onCreate with a non-null cast, which throws if the host is not a MainActivity.
     */
    internal lateinit var mActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_help_about, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        initInputViews()
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title is applied again when the user returns to this screen.
        MainActivityToolbarUtils.setTitle(mActivity.toolbar, getString(R.string.help_about), null)
    }

    private fun initInputViews() {
        val soundFontsTextView = rootView?.findViewById<TextView?>(R.id.soundFontsTextView)
        // LinkMovementMethod makes link spans in the text respond to taps. Without it, links are
        // drawn but cannot be clicked.
        soundFontsTextView?.movementMethod = LinkMovementMethod.getInstance()

        val aboutTextView = rootView?.findViewById<TextView?>(R.id.aboutText)
        aboutTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        const val TAG = "help_about_fragment"
        /**
         * Attaches an empty arguments bundle.
         */
        fun newInstance(): HelpAboutFragment {
            val fragment = HelpAboutFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
