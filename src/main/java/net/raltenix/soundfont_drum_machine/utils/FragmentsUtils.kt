/*
 * Opens every screen and dialog of the app and starts the system document pickers used to open,
 * save and export projects. Screen methods get a transaction from getDefaultFragmentTransaction,
 * which applies the shared slide and fade animations. They then replace the content of
 * fragment_container and usually push a back-stack entry named after the fragment's tag. Dialog
 * methods call show() on the activity's support fragment manager instead, so they appear over the
 * current screen. Export and file screens first pass a premium check and/or a storage permission
 * check, and a failed premium check opens the purchase dialog instead. Most methods quietly do
 * nothing when the activity is null.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import java.io.File

import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.soundfont_drum_machine.ChannelProgramFragment
import net.raltenix.soundfont_drum_machine.ChannelSettingsFragment
import net.raltenix.soundfont_drum_machine.ChannelsFragment
import net.raltenix.soundfont_drum_machine.ClearPatternDialogFragment
import net.raltenix.soundfont_drum_machine.DrumPadDialogFragment
import net.raltenix.soundfont_drum_machine.DrumPadsDialogFragment
import net.raltenix.soundfont_drum_machine.DrumPadsFragment
import net.raltenix.soundfont_drum_machine.ExportDialogFragment
import net.raltenix.soundfont_drum_machine.ExportMidiFragment
import net.raltenix.soundfont_drum_machine.ExportOggBeforeApi29Fragment
import net.raltenix.soundfont_drum_machine.ExportOggDialogFragment
import net.raltenix.soundfont_drum_machine.ExportWavBeforeApi29Fragment
import net.raltenix.soundfont_drum_machine.ExportWavDialogFragment
import net.raltenix.soundfont_drum_machine.FillDrumPatternFragment
import net.raltenix.soundfont_drum_machine.FolderCreateDialogFragment
import net.raltenix.soundfont_drum_machine.HelpAboutFragment
import net.raltenix.soundfont_drum_machine.ImportPatternDialogFragment
import net.raltenix.soundfont_drum_machine.InfoFragment
import net.raltenix.soundfont_drum_machine.KeyboardFragment
import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.MidiConnectionsFragment
import net.raltenix.soundfont_drum_machine.MidiInputsMappingFragment
import net.raltenix.soundfont_drum_machine.MidiInputsViewerDialogFragment
import net.raltenix.soundfont_drum_machine.MixerFragment
import net.raltenix.soundfont_drum_machine.MixerPercussionFragment
import net.raltenix.soundfont_drum_machine.PatternFragment
import net.raltenix.soundfont_drum_machine.PatternSettingsFragment
import net.raltenix.soundfont_drum_machine.PatternVelocityFragment
import net.raltenix.soundfont_drum_machine.PerformFragment
import net.raltenix.soundfont_drum_machine.PrivacyPolicyFragment
import net.raltenix.soundfont_drum_machine.ProjectBpmFragment
import net.raltenix.soundfont_drum_machine.ProjectReportFragment
import net.raltenix.soundfont_drum_machine.ProjectSettingsFragment
import net.raltenix.soundfont_drum_machine.ProjectsFragment
import net.raltenix.soundfont_drum_machine.PurchaseDialogFragment
import net.raltenix.soundfont_drum_machine.R
import net.raltenix.soundfont_drum_machine.SaveProjectFragment
import net.raltenix.soundfont_drum_machine.SelectGridDrumNotesFragment
import net.raltenix.soundfont_drum_machine.SelectSoundfontFragment
import net.raltenix.soundfont_drum_machine.SequenceChordsFragment
import net.raltenix.soundfont_drum_machine.SequenceDivisionDialogFragment
import net.raltenix.soundfont_drum_machine.SequenceGridEditorDivisionDialogFragment
import net.raltenix.soundfont_drum_machine.SequenceSettingsFragment
import net.raltenix.soundfont_drum_machine.SequencerFragment
import net.raltenix.soundfont_drum_machine.SequencerItemSettingsDialogFragment
import net.raltenix.soundfont_drum_machine.SequencerItemsOrderFragment
import net.raltenix.soundfont_drum_machine.SequencesFragment
import net.raltenix.soundfont_drum_machine.SequencesOrderFragment
import net.raltenix.soundfont_drum_machine.SettingsFragment
import net.raltenix.soundfont_drum_machine.SoundFontsFragment
import net.raltenix.soundfont_drum_machine.TrackSettingsFragment
import net.raltenix.soundfont_drum_machine.TracksFragment
import net.raltenix.soundfont_drum_machine.fragments.ReverbFragment
import net.raltenix.soundfont_drum_machine.fragments.debug.DebugUiElementsFragment

/**
 * Stateless singleton with no fields. Each method gets the activity as an argument, so any
 * fragment or the activity itself can call it without extra setup.
 */
object FragmentsUtils {

    fun requestOpenProjectActivityResult(activity: MainActivity?) {
        val intentOpen = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/*", "application/octet-stream", "application/zip"))
        // With a null activity the intent is built but never started, so no picker appears.
        activity?.startActivityForResult(intentOpen, MainActivity.ACTION_OPEN_DOCUMENT_TEXT)
    }

    /**
     * Asks the system to create a new document for saving the project, with the result delivered
     * under ACTION_CREATE_DOCUMENT_TEXT. The suggested title comes from the stored user file name
     * preference.
     */
    fun requestSaveProjectActivityResult(activity: MainActivity?) {
        val intentSave = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/octet-stream")
        // Reading the preference needs a Context, so the preference lookup and the launch both sit
        // inside the null check.
        if (activity != null) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val projectUserFileName = sharedPref.getString(activity.getString(R.string.prefs_project_user_file_name), null)
            // Example: a stored name "song.sfd" is suggested as is. When nothing is stored, the
            // title falls back to "project.sfd".
            intentSave.putExtra(Intent.EXTRA_TITLE, projectUserFileName ?: "project.sfd")
            activity.startActivityForResult(intentSave, MainActivity.ACTION_CREATE_DOCUMENT_TEXT)
        }
    }

    /**
     * Same flow as the save request, but with an audio/midi type and its own request code, so the
     * activity can tell a MIDI export result apart from a project save.
     */
    fun requestExportMidiActivityResult(activity: MainActivity?) {
        val intentSave = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("audio/midi")
        if (activity != null) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val projectUserFileName = sharedPref.getString(activity.getString(R.string.prefs_project_user_file_name), null)
            // nameWithoutExtension drops both the directory part and the last extension. For
            // example, a stored "drums/song.sfd" becomes "song.mid", "beat" becomes "beat.mid",
            // "a.b.sfd" becomes "a.b.mid", and no stored name gives "project.mid".
            intentSave.putExtra(Intent.EXTRA_TITLE, if (projectUserFileName != null) File(projectUserFileName).nameWithoutExtension + ".mid" else "project.mid")
            activity.startActivityForResult(intentSave, MainActivity.ACTION_CREATE_DOCUMENT_EXPORT_MIDI)
        }
    }

    /**
     * Builds the initial layout: the info fragment goes into the progress container and the
     * sequencer into the main container. Neither is added to the back stack, so there is no entry
     * to pop back to an empty container.
     */
    fun showActivityStartFragment(activity: FragmentActivity?) {
        //Main start fragment (info and sequencer)
        showInfoFragment(activity)
        // Runs as a separate transaction with its own commit, after the info fragment's
        // transaction.
        showSequencerFragment(activity)
    }

    /**
     * Uses the shape shared by most screen methods here. Replacing removes whatever sits in
     * fragment_container, and naming the back-stack entry after the tag lets back undo exactly
     * this replace and restore the previous screen.
     */
    fun showChannelsFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, ChannelsFragment.newInstance(), ChannelsFragment.TAG)?.addToBackStack(ChannelsFragment.TAG)?.commit()
        }
    }

    /**
     * channelNumber is passed to the fragment unchanged; no range check happens here.
     */
    fun showChannelProgramFragment(activity: FragmentActivity?, channelNumber: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, ChannelProgramFragment.newInstance(channelNumber), ChannelProgramFragment.TAG)?.addToBackStack(ChannelProgramFragment.TAG)?.commit()
        }
    }

    /**
     * The tag is a plain literal rather than a TAG constant, so any lookup of this screen by tag
     * must use the same string.
     */
    fun showChannelSettingsFragment(activity: FragmentActivity?, channelNumber: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, ChannelSettingsFragment.newInstance(channelNumber), "channel_settings_fragment")?.addToBackStack("channel_settings_fragment")?.commit()
        }
    }

    /**
     * Shown as a dialog over the current screen, so nothing is pushed by this method. The activity
     * must be non-null here; a null one throws a NullPointerException before any dialog is shown.
     */
    fun showClearPatternDialogFragment(activity: MainActivity?, trackIndex: Int) {
        ClearPatternDialogFragment
            .newInstance(trackIndex)
            .show(activity!!.supportFragmentManager, "clear_pattern_dialog_fragment")
    }

    /**
     * Opens the debug UI elements screen with the shared animations and a back-stack entry under
     * its TAG.
     */
    fun showDebugFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, DebugUiElementsFragment.newInstance(), DebugUiElementsFragment.TAG)?.addToBackStack(DebugUiElementsFragment.TAG)?.commit()
        }
    }

    /**
     * Only delegates to showDebugFragment, so both entry points open the same screen.
     */
    fun showDebugUiElementsFragment(activity: MainActivity?) {
        showDebugFragment(activity)
    }

    /**
     * The listener is attached before show() is called, so the dialog already holds its callback
     * when it is added. With a null activity the dialog object is still created and given the
     * listener, but it is never shown.
     */
    fun showDeleteDialogFragment(activity: FragmentActivity?, filePath: String?, deleteListener: DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener) {
        val fragmentManager = activity?.supportFragmentManager

        DeleteFileDialogFragment
            .newInstance(filePath)
            .also { dialogFragment -> dialogFragment.setDeleteListener(deleteListener) }
            .also { dialogFragment -> fragmentManager?.let { dialogFragment.show(it, "delete_file_dialog_fragment") } }
    }

    fun showDrumPadsFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, DrumPadsFragment.newInstance(), DrumPadsFragment.TAG)?.addToBackStack(DrumPadsFragment.TAG)?.commit()
        }
    }

    /**
     * Passes the pad's row and column to the dialog; a null activity skips the whole block.
     */
    fun showDrumPadDialogFragment(activity: MainActivity?, row: Int, column: Int) {
        activity?.let { activity ->
            DrumPadDialogFragment
                .newInstance(row, column)
                .show(activity.supportFragmentManager, "drum_pad_dialog_fragment")
        }
    }

    fun showDrumPadsDialogFragment(activity: MainActivity?) {
        activity?.let { activity ->
            DrumPadsDialogFragment
                .newInstance()
                .show(activity.supportFragmentManager, "drum_pads_dialog_fragment")
        }
    }

    fun showFillDrumPatternFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, FillDrumPatternFragment.newInstance(), "fill_drum_pattern_fragment")?.addToBackStack("fill_drum_pattern_fragment")?.commit()
        }
    }

    /**
     * The dialog is created in every case but only shown when the activity is non-null.
     */
    fun showExportDialogFragment(activity: MainActivity?) {
        ExportDialogFragment
            .newInstance()
            .also { dialogFragment -> activity?.let { dialogFragment.show(it.supportFragmentManager, "folder_create_dialog_fragment") } }
    }

    /**
     * Checks run in order: premium first, then storage permission. A non-premium user gets the
     * purchase dialog with the export message. A premium user whose permission check returns false
     * gets nothing from this method, and requestId together with true is handed to
     * PermissionsUtils for that check.
     */
    fun showExportMidiFragment(activity: MainActivity?, requestId: Int?) {
        if (MainActivityInAppUtils.premium(activity)) {
            if (PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
                val ft = getDefaultFragmentTransaction(activity)
                if (ft != null) {
                    // The export screen is created with a null argument and stacked like other
                    // screens, so back returns to the caller.
                    ft.replace(R.id.fragment_container, ExportMidiFragment.newInstance(null), "export_midi_fragment")?.addToBackStack("export_midi_fragment")?.commit()
                }
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
        }
    }

    /**
     * The Ogg export opens as a dialog under the premium check only, with no storage permission
     * check, unlike the BeforeApi29 screen variant below.
     */
    fun showExportOggFragment(activity: MainActivity?, requestId: Int?) {
        if (MainActivityInAppUtils.premium(activity)) {
            activity?.supportFragmentManager?.let {
                ExportOggDialogFragment
                    .newInstance(null)
                    .show(it, "export_ogg_dialog_fragment")
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
        }
    }

    /**
     * Same premium and permission gating as the MIDI export, but opens the Ogg export as a full
     * screen in fragment_container.
     */
    fun showExportOggBeforeApi29Fragment(activity: MainActivity?, requestId: Int?) {
        if (MainActivityInAppUtils.premium(activity)) {
            if (PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
                val ft = getDefaultFragmentTransaction(activity)
                if (ft != null) {
                    ft.replace(R.id.fragment_container, ExportOggBeforeApi29Fragment.newInstance(null), "export_ogg_fragment_before_api_29")?.addToBackStack("export_ogg_fragment_before_api_29")?.commit()
                }
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
        }
    }

    /**
     * Premium users get the WAV export dialog directly, with no permission check; other users get
     * the purchase prompt.
     */
    fun showExportWavDialogFragment(activity: MainActivity?, requestId: Int?) {
        if (MainActivityInAppUtils.premium(activity)) {
            activity?.supportFragmentManager?.let {
                ExportWavDialogFragment
                    .newInstance(null)
                    .show(it, "export_wav_fragment")
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
        }
    }

    /**
     * Screen variant of the WAV export, gated by both premium and storage permission, in the same
     * order as the other BeforeApi29 method.
     */
    fun showExportWavBeforeApi29Fragment(activity: MainActivity?, requestId: Int?) {
        if (MainActivityInAppUtils.premium(activity)) {
            if (PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
                val ft = getDefaultFragmentTransaction(activity)
                if (ft != null) {
                    ft.replace(R.id.fragment_container, ExportWavBeforeApi29Fragment.newInstance(null), "export_wav_before_api_29_fragment")?.addToBackStack("export_wav_before_api_29_fragment")?.commit()
                }
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
        }
    }

    /**
     * Like the clear-pattern dialog, this requires a non-null activity; a null one throws before
     * the dialog is shown.
     */
    fun showFolderCreateDialogFragment(activity: MainActivity?, dirPath: String?) {
        FolderCreateDialogFragment
            .newInstance(dirPath)
            .show(activity!!.supportFragmentManager, "folder_create_dialog_fragment")
    }

    /**
     * Opens PatternFragment under the tag "grid_fragment", the value showLastPatternModeFragment
     * compares against. showPatternFragment opens the same class under a different tag, so a tag
     * lookup can tell the two apart.
     */
    fun showGridFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, PatternFragment.newInstance(), "grid_fragment")?.addToBackStack("grid_fragment")?.commit()
        }
    }

    fun showHelpAboutFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, HelpAboutFragment.newInstance(), "help_about_fragment")?.addToBackStack("help_about_fragment")?.commit()
        }
    }

    /**
     * All four arguments may be null and are passed to the dialog unchanged; a missing activity or
     * fragment manager shows nothing.
     */
    fun showImportPatternDialogFragment(activity: FragmentActivity?, sequenceIndex: Int?, trackIndex: Int?, patternIndex: Int?, fillMode: Int?) {
        activity?.supportFragmentManager?.let {
            ImportPatternDialogFragment
                .newInstance(sequenceIndex, trackIndex, patternIndex, fillMode)
                .show(it, "import_pattern_dialog_fragment")
        }
    }

    /**
     * Only showActivityStartFragment calls this. It fills fragment_progress_container instead of
     * the main container and adds no back-stack entry, so the info area stays in place while main
     * screens change.
     */
    private fun showInfoFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_progress_container, InfoFragment.newInstance(), "info_fragment")?.commit()
        }
    }

    /**
     * The tag "select_note_dialog_fragment" is what showLastPatternModeFragment looks for to
     * reopen the keyboard.
     */
    fun showKeyboardFragment(activity: MainActivity?, trackIndex: Int, channelNumber: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, KeyboardFragment.newInstance(trackIndex, channelNumber), "select_note_dialog_fragment")?.addToBackStack("select_note_dialog_fragment")?.commit()
        }
    }

    /**
     * Resolves the bass track before opening the keyboard. Without an activity or project the
     * index is -1, and if no track is found the channel falls back to 0. For example, a null
     * project leads to showKeyboardFragment(activity, -1, 0).
     */
    fun showKeyboardBassTrackFragment(activity: MainActivity?) {
        val bassTrackIndex = activity?.midiProject?.bassTrackIndex ?: -1
        val track = activity?.midiProject?.getTrack(bassTrackIndex)
        val channelNumber = track?.channelNumber ?: 0
        showKeyboardFragment(activity, bassTrackIndex, channelNumber)
    }

    /**
     * Reopens the pattern editor whose tag is stored in preferences, defaulting to
     * DrumPadsFragment.TAG when nothing is stored. This method only reads the preference.
     */
    fun showLastPatternModeFragment(activity: MainActivity?) {
        activity?.let { activity ->
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastPatternModelFragmentTag = sharedPref.getString(activity.getString(R.string.prefs_last_pattern_mode_fragment_tag), DrumPadsFragment.TAG)

            // These literals must match the tags used in showGridFragment and
            // showKeyboardFragment. Any other stored value, including the default, opens the drum
            // pads.
            if (lastPatternModelFragmentTag == "grid_fragment") {
                showGridFragment(activity)
            } else if (lastPatternModelFragmentTag == "select_note_dialog_fragment") {
                showKeyboardBassTrackFragment(activity)
            } else {//drum_pads
                showDrumPadsFragment(activity)
            }
        }
    }

    /**
     * FEATURE_MIDI only exists from API 23 on. Below that, or with a null activity, hasMidiFeature
     * stays false and the toast branch runs.
     */
    fun showMidiConnectionsFragment(activity: MainActivity?) {
        var hasMidiFeature = false
        if (Build.VERSION.SDK_INT >= 23 && activity != null) {
            activity.packageManager?.let { packageManager ->
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                    hasMidiFeature = true
                }
            }
        }

        // The MIDI connections screen opens only when the system reports MIDI support; otherwise a
        // long toast explains that the feature was not found.
        if (hasMidiFeature) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, MidiConnectionsFragment.newInstance(), "midi_connections_fragment")?.addToBackStack("midi_connections_fragment")?.commit()
            }
        } else {
            Toast.makeText(activity, R.string.midi_device_feature_not_found, Toast.LENGTH_LONG).show()
        }
    }

    fun showMixerFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, MixerFragment.newInstance(), "mixer_fragment")?.addToBackStack("mixer_fragment")?.commit()
        }
    }

    fun showMixerPercussionFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, MixerPercussionFragment.newInstance(), "mixer_percussion_fragment")?.addToBackStack("mixer_percussion_fragment")?.commit()
        }
    }

    /**
     * Same order as the delete dialog: the listener is set first, then the dialog is shown only if
     * a fragment manager exists.
     */
    fun showMoveFileDialogFragment(activity: FragmentActivity?, filePath: String?, renameListener: MoveFileDialogFragment.MoveFileDialogFragmentListener) {
        val fragmentManager = activity?.supportFragmentManager

        MoveFileDialogFragment
            .newInstance(filePath)
            .also { dialogFragment -> dialogFragment.setListener(renameListener) }
            .also { dialogFragment -> fragmentManager?.let { dialogFragment.show(it, "rename_file_dialog_fragment") } }
    }

    /**
     * Same fragment class as the grid screen, but registered under "pattern_fragment", so it has
     * its own back-stack entry and lookup name.
     */
    fun showPatternFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, PatternFragment.newInstance(), "pattern_fragment")?.addToBackStack("pattern_fragment")?.commit()
        }
    }

    /**
     * A null patternIndex is passed on as -1.
     */
    fun showPatternSettingsFragment(activity: MainActivity?, action: Int, patternIndex: Int?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, PatternSettingsFragment.newInstance(action, patternIndex ?: -1), "pattern_settings_fragment")?.addToBackStack("pattern_settings_fragment")?.commit()
        }
    }

    fun showPatternVelocityFragment(activity: MainActivity?, sequenceIndex: Int, channelIndex: Int, noteValue: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, PatternVelocityFragment.newInstance(noteValue, 0, -1), "pattern_velocity_dialog_fragment")?.addToBackStack("pattern_velocity_dialog_fragment")?.commit()
        }
    }

    /**
     * Guards against duplicates. If the manager already holds a fragment under this tag, nothing
     * happens, so repeated taps do not stack extra copies.
     */
    fun showPrivacyPolicyFragment(activity: MainActivity?) {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag("privacy_policy_fragment") as PrivacyPolicyFragment?
        if (fragment == null) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, PrivacyPolicyFragment.newInstance(), "privacy_policy_fragment")?.addToBackStack("privacy_policy_fragment")?.commit()
            }
        }
    }

    fun showProjectBpmFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, ProjectBpmFragment.newInstance(), ProjectBpmFragment.TAG)?.addToBackStack(ProjectBpmFragment.TAG)?.commit()
        }
    }

    /**
     * Same duplicate guard as the privacy policy screen, keyed on ProjectReportFragment.TAG.
     */
    fun showProjectReportFragment(activity: MainActivity?) {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(ProjectReportFragment.TAG) as ProjectReportFragment?
        if (fragment == null) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, ProjectReportFragment.newInstance(), ProjectReportFragment.TAG)?.addToBackStack(ProjectReportFragment.TAG)?.commit()
            }
        }
    }

    /**
     * Opens project settings only when no fragment with ProjectSettingsFragment.TAG is already
     * registered.
     */
    fun showProjectSettingsFragment(activity: MainActivity?) {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(ProjectSettingsFragment.TAG) as ProjectSettingsFragment?
        if (fragment == null) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, ProjectSettingsFragment.newInstance(), ProjectSettingsFragment.TAG)?.addToBackStack(ProjectSettingsFragment.TAG)?.commit()
            }
        }
    }

    /**
     * Runs only when the storage permission check with the open-projects request code returns
     * true. The current project path is read from preferences and is null when unset or when there
     * is no activity. That path is then handed to ProjectsFragment.
     */
    fun showProjectsFragment(activity: MainActivity?) {
        if (PermissionsUtils.isStoragePermissionGranted(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS, true)) {
            val sharedPref = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
            val currentEditProjectPath = sharedPref?.getString(activity?.getString(R.string.prefs_project_user_file_path), null)
            Log.d("Volcano", "Volcano FragmentsUtils::showProjectsFragment, currentEditProjectPath $currentEditProjectPath")
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, ProjectsFragment.newInstance(currentEditProjectPath), ProjectsFragment.TAG)?.addToBackStack(ProjectsFragment.TAG)?.commit()
            }
        }
    }

    /**
     * Callers pass activity?.getString(...), so the message can be null. In that case the activity
     * is also null and this block is skipped.
     */
    fun showPurchaseDialogFragment(activity: MainActivity?, message: String?) {
        activity?.supportFragmentManager?.let {
            PurchaseDialogFragment
                .newInstance(message)
                .show(it, "purchase_dialog_fragment")
        }
    }

    /**
     * The listener is set before showing, as with the delete and move dialogs.
     */
    fun showRenameDialogFragment(activity: FragmentActivity?, filePath: String?, renameListener: RenameFileDialogFragment.RenameFileDialogFragmentRenameListener) {
        val fragmentManager = activity?.supportFragmentManager

        RenameFileDialogFragment
            .newInstance(filePath)
            .also { dialogFragment -> dialogFragment.setRenameListener(renameListener) }
            .also { dialogFragment -> fragmentManager?.let { dialogFragment.show(it, "rename_file_dialog_fragment") } }
    }

    fun showReverbFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, ReverbFragment.newInstance(), "reverb_fragment")?.addToBackStack("reverb_fragment")?.commit()
        }
    }

    /**
     * Same permission-then-preference flow as showProjectsFragment, but with the save-project
     * request code, passing the current path to SaveProjectFragment.
     */
    fun showSaveProjectFragment(activity: MainActivity?) {
        if (PermissionsUtils.isStoragePermissionGranted(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT, true)) {
            val sharedPref = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
            val currentEditProjectPath = sharedPref?.getString(activity?.getString(R.string.prefs_project_user_file_path), null)
            Log.d("Volcano", "Volcano FragmentsUtils::showSaveProjectFragment, currentEditProjectPath $currentEditProjectPath")
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, SaveProjectFragment.newInstance(currentEditProjectPath), "save_project_fragment")?.addToBackStack("save_project_fragment")?.commit()
            }
        }
    }

    fun showSelectGridDrumNotesFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SelectGridDrumNotesFragment.newInstance(), "SelectGridDrumNotesFragment")?.addToBackStack("SelectGridDrumNotesFragment")?.commit()
        }
    }

    /**
     * Lists soundfonts only after the storage permission check with the select-soundfont request
     * code returns true.
     */
    fun showSelectSoundfontFragment(activity: MainActivity?) {
        if (PermissionsUtils.isStoragePermissionGranted(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT, true)) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, SelectSoundfontFragment.newInstance(), "select_soundfont_dialog_fragment")?.addToBackStack("select_soundfont_dialog_fragment")?.commit()
            }
        }
    }

    /**
     * sequenceIndex and fillType go to the chords screen unchanged.
     */
    fun showSequenceChordsFragment(activity: MainActivity?, sequenceIndex: Int, fillType: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequenceChordsFragment.newInstance(sequenceIndex, fillType), "sequence_chords_fragment")?.addToBackStack("sequence_chords_fragment")?.commit()
        }
    }

    /**
     * The dialog is built first and shown only when the activity is non-null.
     */
    fun showSequenceGridEditorDivisionDialogFragment(activity: MainActivity?, sequenceIndex: Int) {
        SequenceGridEditorDivisionDialogFragment
            .newInstance(sequenceIndex)
            .also { dialogFragment -> activity?.let { dialogFragment.show(it.supportFragmentManager, "sequence_grid_editor_division_dialog_fragment") } }
    }

    fun showSequenceDivisionDialogFragment(activity: MainActivity?, sequenceIndex: Int) {
        SequenceDivisionDialogFragment
            .newInstance(sequenceIndex)
            .also { dialogFragment -> activity?.let { dialogFragment.show(it.supportFragmentManager, "quantize_dialog_fragment") } }
    }

    /**
     * action and sequenceIndex are forwarded as given, with no range check here.
     */
    fun showSequenceSettingsFragment(activity: MainActivity?, action: Int, sequenceIndex: Int) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequenceSettingsFragment.newInstance(action, sequenceIndex), "sequence_settings_fragment")?.addToBackStack("sequence_settings_fragment")?.commit()
        }
    }

    /**
     * No back-stack entry, so the sequencer acts as the base screen of fragment_container. Stacked
     * screens opened over it return to it when popped.
     */
    fun showSequencerFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequencerFragment.newInstance(), SequencerFragment.TAG)?.commit()
        }
    }

    fun showSequencerItemsOrderFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequencerItemsOrderFragment.newInstance(), "sequencer_items_order_fragment")?.addToBackStack("sequencer_items_order_fragment")?.commit()
        }
    }

    /**
     * Uses the dialog's TAG constant, unlike most dialogs here, which use literals.
     */
    fun showSequencerItemSettingsDialogFragment(activity: MainActivity?, action: Int, itemPosition: Int) {
        activity?.let { activity ->
            SequencerItemSettingsDialogFragment
                .newInstance(action, itemPosition)
                .show(activity.supportFragmentManager, SequencerItemSettingsDialogFragment.TAG)
        }
    }

    fun showSequencesFragment(activity: FragmentActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequencesFragment.newInstance(), SequencesFragment.TAG)?.addToBackStack(SequencesFragment.TAG)?.commit()
        }
    }

    fun showSequencesOrderFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SequencesOrderFragment.newInstance(), "sequences_order_fragment")?.addToBackStack("sequences_order_fragment")?.commit()
        }
    }

    /**
     * Like the sequencer, the perform screen replaces the container without a back-stack entry.
     */
    fun showPerformFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, PerformFragment.newInstance(), "perform_fragment")?.commit()
        }
    }

    /**
     * Skips opening when a SettingsFragment is already registered under its TAG.
     */
    fun showSettingsFragment(activity: MainActivity?) {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment?
        if (fragment == null) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, SettingsFragment.newInstance(), SettingsFragment.TAG)?.addToBackStack(SettingsFragment.TAG)?.commit()
            }
        }
    }

    fun showTracksFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, TracksFragment.newInstance(), TracksFragment.TAG)?.addToBackStack(TracksFragment.TAG)?.commit()
        }
    }

    /**
     * Examples: (ACTION_CREATE, -1) opens the screen, (any other action, -1) opens nothing, and
     * (any action, 2) opens track 2.
     */
    fun showTrackSettingsFragment(activity: MainActivity?, action: Int, trackIndex: Int) {
        // A negative track index opens nothing, except -1 for a new track (create mode).
        if (trackIndex >= 0 || action == TrackSettingsFragment.ACTION_CREATE) {
            val ft = getDefaultFragmentTransaction(activity)
            if (ft != null) {
                ft.replace(R.id.fragment_container, TrackSettingsFragment.newInstance(action, trackIndex), "track_settings_fragment")?.addToBackStack("track_settings_fragment")?.commit()
            }
        }
    }

    fun showSoundFontsFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, SoundFontsFragment.newInstance(), "soundfonts_fragment")?.addToBackStack("soundfonts_fragment")?.commit()
        }
    }

    fun showMidiInputsMappingFragment(activity: MainActivity?) {
        val ft = getDefaultFragmentTransaction(activity)
        if (ft != null) {
            ft.replace(R.id.fragment_container, MidiInputsMappingFragment.newInstance(), "midi_inputs_mapping_fragment")?.addToBackStack("midi_inputs_mapping_fragment")?.commit()
        }
    }

    /**
     * Accepts any FragmentActivity, not only MainActivity. A null activity shows nothing.
     */
    fun showMidiInputsViewerDialogFragment(activity: FragmentActivity?) {
        activity?.let { activity ->
            MidiInputsViewerDialogFragment
                .newInstance()
                .show(activity.supportFragmentManager, "midi_inputs_viewer_dialog_fragment")
        }
    }

    /**
     * Central factory for screen transactions. A null activity yields null, and every caller
     * checks for null before replacing. Each call begins a fresh transaction that takes effect
     * only when the caller commits it.
     */
    private fun getDefaultFragmentTransaction(activity: FragmentActivity?): FragmentTransaction? {
        val ft: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        setDefaultAnim(ft)
        return ft
    }

    /**
     * Arguments map to enter, exit, popEnter and popExit. A new screen slides in from the right
     * while the old one fades out. On back, the leaving screen slides out to the right, and 0
     * gives the returning screen no animation.
     */
    private fun setDefaultAnim(ft: FragmentTransaction?) {
        ft?.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, 0, R.anim.slide_out_right)
    }
}
