/*
 * Shows a debug screen of UI widgets so that their visual states can be checked by eye. The
 * fragment inflates a layout and, each time it starts, does two things: it makes three section
 * titles collapse or expand their sections, and it forces chosen buttons into the pressed or
 * selected state so those drawables show without a touch. An options menu item switches the night
 * theme through NightModeUtils, using the host activity. The activity is captured in onCreate and
 * checked in onStart, and initUi relies on the root view that onCreateView stored before it.
 */
package net.raltenix.soundfont_drum_machine.fragments.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils

class DebugUiElementsFragment : Fragment() {
    /**
     * Host activity, cast in onCreate. It is null only when no activity is attached at that point,
     * and a host of any other type makes the cast throw.
     */
    private var mActivity: MainActivity? = null
    /**
     * Root view kept from onCreateView so that initUi and the click listeners can find child
     * views; the listeners read it again at click time.
     */
    private var mRootView: View? = null

    companion object {
        var TAG: String = "debug_ui_elements_fragment"

        fun newInstance() : DebugUiElementsFragment {
            return  DebugUiElementsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the container only supplies layout params, and the
        // fragment manager adds the view itself.
        mRootView = inflater.inflate(R.layout.fragment_debug_ui_elements, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        // With no MainActivity captured, no listeners are attached and no forced states are set.
        if (mActivity == null) {
            return
        }

        // Runs on every start, so coming back from the background attaches the listeners again
        // (each replaces the old one) and applies the forced states again.
        initUi()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_debug_ui_elements, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.fragmentDebugUiElementsActionSwitchNightMode -> {
                // Passes the activity reference, which may be null.
                NightModeUtils.switchNightTheme(mActivity)
            }
        }

        // Returns false even when the night-mode item was handled, so the selection is not
        // reported as consumed and normal menu processing goes on.
        return false
    }

    private fun initUi() {
        // Each title toggles only its own section, and the section is looked up again on every
        // click rather than cached.
        mRootView?.findViewById<View>(R.id.buttonsTitle)?.setOnClickListener {
            toggleLayoutVisibility(mRootView?.findViewById(R.id.buttonsLayout))
        }

        mRootView?.findViewById<View>(R.id.imagesButtonsTitle)?.setOnClickListener {
            toggleLayoutVisibility(mRootView?.findViewById(R.id.imageButtonsLayout))
        }

        mRootView?.findViewById<View>(R.id.seekbarsTitle)?.setOnClickListener {
            toggleLayoutVisibility(mRootView?.findViewById(R.id.seekbarsLayout))
        }

        /*
        Colored AppCompatButton
         */
        mRootView?.findViewById<View>(R.id.appcompatButtonColoredPressed)?.isPressed = true
        // A state set in code holds only until the user touches that view, after which the view's
        // own touch handling takes over.
        mRootView?.findViewById<View>(R.id.appcompatButtonColoredSelected)?.isSelected = true

        /*
        Borderless AppCompatButton
         */
        mRootView?.findViewById<View>(R.id.appcompatButtonBorderlessPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.appcompatButtonBorderlessSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.appcompatButtonBorderlessColoredPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.appcompatButtonBorderlessColoredSelected)?.isSelected = true

        /*
        Button
         */

        // Default
        mRootView?.findViewById<View>(R.id.buttonPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonSelected)?.isSelected = true

        // Styles
        mRootView?.findViewById<View>(R.id.buttonDefaultPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonDefaultSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.buttonAccentPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonAccentSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.buttonDangerPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonDangerSelected)?.isSelected = true
        // Link
        mRootView?.findViewById<View>(R.id.buttonLinkPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonLinkSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.buttonLinkSelectedDangerPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonLinkSelectedDangerSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.buttonLinkAccentPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonLinkAccentSelected)?.isSelected = true

        // Outline
        mRootView?.findViewById<View>(R.id.buttonOutlinePressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonOutlineSelected)?.isSelected = true

        // Circle
        mRootView?.findViewById<View>(R.id.buttonCirclePressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.buttonCircleSelected)?.isSelected = true

        /*
        ImageButton
         */
        // Default
        mRootView?.findViewById<View>(R.id.imageButtonPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.imageButtonSelected)?.isSelected = true

        // Styles
        mRootView?.findViewById<View>(R.id.imageButtonLinkPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.imageButtonLinkSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.imageButtonLinkSelectedDangerPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.imageButtonLinkSelectedDangerSelected)?.isSelected = true
        mRootView?.findViewById<View>(R.id.imageButtonLinkAccentPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.imageButtonLinkAccentSelected)?.isSelected = true

        /*
        Primary button link
         */
        mRootView?.findViewById<View>(R.id.primaryButtonLinkPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.primaryButtonLinkSelected)?.isSelected = true

        /*
        Primary ImageButton link
         */
        mRootView?.findViewById<View>(R.id.primaryImageButtonLinkPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.primaryImageButtonLinkSelected)?.isSelected = true

        /*
        Toolbar action button
         */
        mRootView?.findViewById<View>(R.id.toolbarActionButtonPressed)?.isPressed = true
        mRootView?.findViewById<View>(R.id.toolbarActionButtonSelected)?.isSelected = true
    }

    private fun toggleLayoutVisibility(layout: View?) {
        if (layout != null) {
            // GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE, so a collapsed
            // section never comes back as INVISIBLE.
            layout.visibility = if (layout.visibility == View.GONE) View.VISIBLE else View.GONE
        }
    }
}
