/*
 * Wires the main screen's toolbar controls to playback, screen switching and the tempo dialog, and
 * later updates their selection, visibility and text. initToolbar is the entry point: it looks up
 * each button by id inside the given Toolbar, attaches click listeners that call the activity's
 * viewModel or FragmentsUtils, and sets tooltips from each button's content description. The
 * remaining public functions are called afterwards to reflect state: the selected mode, title and
 * subtitle, start/stop visibility and the BPM label. Every lookup and call uses safe calls, so a
 * null activity, toolbar, viewModel or missing view makes that step do nothing rather than fail.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.preference.PreferenceManager
import java.io.File
import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R

object MainActivityToolbarUtils {

    /**
     * Needs the toolbar layout holding these ids to be in place already; buttons not found are
     * skipped silently and get no listeners. The BPM label starts as "..." until refreshBpmButton
     * supplies a value.
     */
    fun initToolbar(mainActivity: MainActivity?, toolbar: Toolbar?) {

        initStartButton(mainActivity, toolbar)

        val toolbarStopImageButton = toolbar?.findViewById<ImageButton>(R.id.toolbarStopImageButton)
        toolbarStopImageButton?.setOnClickListener {
            mainActivity?.viewModel?.stopPlaying()
        }
        toolbarStopImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }

        initSequenceModeGridButton(mainActivity, toolbar)
        initSequenceModePadsButton(mainActivity, toolbar)
        initSequenceModeBassButton(mainActivity, toolbar)

        initBpmButton(mainActivity, toolbar, "...")
    }

    fun initStartButton(mainActivity: MainActivity?, toolbar: Toolbar?) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mainActivity)

        val toolbarStartImageButton =
            toolbar?.findViewById<ImageButton>(R.id.toolbarStartImageButton)
        toolbarStartImageButton?.setOnClickListener {
            mainActivity?.viewModel?.startPlaying(false, false)
        }

        // The long-press setting is read only here, so changing it has no effect until this
        // function runs again. When long press is enabled the tooltip is left unset, because
        // tooltips also appear on long press and would compete for the same gesture.
        if (sharedPref.getBoolean(
                mainActivity?.getString(R.string.prefs_start_long_press_start_tempo),
                false
            )
        ) {
            toolbarStartImageButton?.setOnLongClickListener {
                // Returning true consumes the long press, so no ordinary click follows it.
                mainActivity?.viewModel?.startPlaying(true, false)
                true
            }
        } else {
            toolbarStartImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        }
    }

    fun setSequenceModeLayoutVisibility(toolbar: Toolbar?, visibility: Int) {
        toolbar?.findViewById<View>(R.id.toolbarSequenceModeLayout)?.setVisibility(visibility)
    }

    fun initSequenceModePadsButton(mainActivity: MainActivity?, toolbar: Toolbar?) {
        val toolbarSequenceModePadsImageButton =
            toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModePadsImageButton)
        toolbarSequenceModePadsImageButton?.let {
            TooltipCompat.setTooltipText(it, it.contentDescription)
        }
        toolbarSequenceModePadsImageButton?.setOnClickListener {

            // popBackStack enqueues removal of the top back-stack entry ahead of the transaction
            // that shows the pads screen; the grid and bass buttons follow the same order.
            mainActivity?.supportFragmentManager?.popBackStack()
            FragmentsUtils.showDrumPadsFragment(mainActivity)
        }
    }

    /**
     * Only this button's isSelected changes; nothing here clears the other mode buttons, so
     * callers set each one themselves to keep a single mode selected.
     */
    fun setSequenceModePadsButtonSelected(toolbar: Toolbar?, isSelected: Boolean) {
        toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModePadsImageButton)
            ?.isSelected = isSelected
    }

    fun initSequenceModeGridButton(mainActivity: MainActivity?, toolbar: Toolbar?) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mainActivity)

        val toolbarSequenceModeGridImageButton =
            toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModeGridImageButton)
        toolbarSequenceModeGridImageButton?.let {
            TooltipCompat.setTooltipText(it, it.contentDescription)
        }
        toolbarSequenceModeGridImageButton?.setOnClickListener {

            mainActivity?.supportFragmentManager?.popBackStack()
            FragmentsUtils.showGridFragment(mainActivity)
        }
    }

    fun setSequenceModeGridButtonSelected(toolbar: Toolbar?, isSelected: Boolean) {
        toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModeGridImageButton)
            ?.isSelected = isSelected
    }

    /************************************************************************
     * Bass track
     */
    private fun initSequenceModeBassButton(mainActivity: MainActivity?, toolbar: Toolbar?) {
        val toolbarSequenceModeBassImageButton =
            toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModeBassImageButton)
        toolbarSequenceModeBassImageButton?.let {
            TooltipCompat.setTooltipText(it, it.contentDescription)
        }
        toolbarSequenceModeBassImageButton?.setOnClickListener {

            mainActivity?.supportFragmentManager?.popBackStack()
            FragmentsUtils.showKeyboardBassTrackFragment(mainActivity)
        }
    }

    fun setSequenceModeBassButtonSelected(toolbar: Toolbar?, isSelected: Boolean) {
        toolbar?.findViewById<ImageButton>(R.id.toolbarSequenceModeBassImageButton)
            ?.isSelected = isSelected
    }

    /************************************************************************
     * AppBar title
     */
    @Deprecated("Use setTitle() insterad")
    fun setTitle_old(mainActivity: MainActivity?, title: String?, subtitle: String?) {
        setTitle(mainActivity?.toolbar, title, subtitle)
    }

    fun setTitle(toolbar: Toolbar?, title: String?, subtitle: String?) {
        // Clearing the Toolbar's built-in title and subtitle leaves the text to the custom
        // toolbarTitle and toolbarSubTitle views, so the two never show at once.
        toolbar?.title = null
        toolbar?.subtitle = null

        setLayoutTitles(toolbar, title, subtitle)
    }

    /**
     * The given text becomes the title and the project file name, without folder or extension, the
     * subtitle: "songs/groove.mid" becomes "groove". With no project file name the subtitle is
     * null and hidden.
     */
    fun setTitleWithProjectNameAsSubTitle(mainActivity: MainActivity?, title: String?) {
        mainActivity?.toolbar?.title = null
        mainActivity?.toolbar?.subtitle = null

        setLayoutTitleWithProjectNameAsSubTitle(mainActivity, title)
    }

    /**
     * The other way round: the project name is the title and the given text the subtitle.
     */
    fun setSubTitleWithProjectNameAsTitle(mainActivity: MainActivity?, subTitle: String?) {
        mainActivity?.toolbar?.title = null
        mainActivity?.toolbar?.subtitle = null

        val projectUserFileName = mainActivity?.viewModel?.projectUserFileName
        // A null file name leaves the title view empty.
        val title = if (projectUserFileName != null) File(projectUserFileName).nameWithoutExtension else null

        setLayoutTitles(mainActivity?.toolbar, title, subTitle)
    }

    private fun setLayoutTitles(toolbar: Toolbar?, title: String?, subTitle: String?) {
        val toolbarTitle = toolbar?.findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle?.text = title

        val toolbarSubTitle = toolbar?.findViewById<TextView>(R.id.toolbarSubTitle)
        toolbarSubTitle?.text = subTitle
        // Only null hides the subtitle; an empty string keeps the view visible and taking space
        // with no text.
        toolbarSubTitle?.visibility = if (subTitle == null) View.GONE else View.VISIBLE
    }

    private fun setLayoutTitleWithProjectNameAsSubTitle(mainActivity: MainActivity?, title: String?) {
        val projectUserFileName = mainActivity?.viewModel?.projectUserFileName
        val subTitle =
            if (projectUserFileName != null) File(projectUserFileName).nameWithoutExtension else null

        setLayoutTitles(mainActivity?.toolbar, title, subTitle)
    }

    fun refreshControls(toolbar: Toolbar?, showStartButton: Boolean, showStopButton: Boolean) {

        // GONE rather than INVISIBLE, so a hidden button frees its space in the toolbar.
        toolbar?.findViewById<ImageButton>(R.id.toolbarStartImageButton)?.visibility =
            if (showStartButton) View.VISIBLE else View.GONE
        toolbar?.findViewById<ImageButton>(R.id.toolbarStopImageButton)?.visibility =
            if (showStopButton) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing unless both activity and toolbar are non-null; the sequence is fetched under a
     * fixed key string, given the start button as its one item and started at once.
     */
    fun initStartButtonShowCase(activity: Activity?, toolbar: Toolbar?) {
        activity?.let {
            toolbar?.let { bar ->
                val view = bar.findViewById<ImageButton>(R.id.toolbarStartImageButton)
                val sequence = ShowCaseUtils.getSequence(it, "showcase_toolbar_start_button")
                ShowCaseUtils.initShowCaseItem(it, sequence, view, R.string.start_description)
                sequence.start()
            }
        }
    }

    private fun initBpmButton(activity: MainActivity?, toolbar: Toolbar?, bpmText: String) {
        // The listener is set only if the button exists, while the label is refreshed regardless
        // through its own null-safe lookup.
        toolbar?.findViewById<Button>(R.id.toolbarBpmButton)?.let { view ->
            view.setOnClickListener {
                FragmentsUtils.showProjectBpmFragment(activity)
            }
        }
        refreshBpmButton(toolbar, bpmText)
    }


    /**
     * Replaces the label on every call; null shows no text.
     */
    fun refreshBpmButton(toolbar: Toolbar?, bpmText: String?) {
        toolbar?.findViewById<Button>(R.id.toolbarBpmButton)?.setText(bpmText)
    }

}
