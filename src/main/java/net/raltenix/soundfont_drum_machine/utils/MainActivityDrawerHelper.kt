/*
 * Sets up the main activity's navigation drawer and its header controls. setupDrawer locks the
 * drawer against swipes and attaches an ActionBarDrawerToggle to the action bar. It sends each
 * menu selection to a FragmentsUtils screen or to the system app-details page, and wires the
 * header's project, all-notes-off and purchase buttons. All of these reach shared state through
 * the activity: viewModel, midiProject, inAppBillingProducts and mBillingClient.
 * refreshProjectLabel and showHidePurchaseButton only re-read that state into the header, so they
 * can be called again after a project or purchase change; setupDrawer calls both once at the end.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R
import java.io.File

object MainActivityDrawerHelper {

    /**
     * If activity is null, the whole apply block is skipped, but refreshProjectLabel still runs.
     * With a null activity it finds no file name, so it hides the project label.
     */
    fun setupDrawer(
            activity: MainActivity?,
            drawerLayout: DrawerLayout?,
            navigationView: NavigationView?,
            openDrawerContentDescRes : Int,
            closeDrawerContentDescRes : Int
    ) {

        activity?.apply {

            // With LOCK_MODE_LOCKED_CLOSED, edge swipes cannot open the drawer; only calls from
            // code can, such as through the toggle.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // Setup drawer view
            val drawerToggle = object : ActionBarDrawerToggle(this,
                    drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes) {}
            // Kept on the activity so code outside this helper can reach the same toggle instance
            // later.
            actionBarDrawerToggle = drawerToggle
            drawerLayout?.addDrawerListener(drawerToggle)
            if (supportActionBar != null) supportActionBar?.setHomeButtonEnabled(true)
            if (supportActionBar != null) supportActionBar?.setDisplayHomeAsUpEnabled(true)
            drawerToggle.isDrawerIndicatorEnabled = true
            // syncState makes the indicator match the drawer's current open or closed state, so it
            // must run after the listener and indicator are set.
            drawerToggle.syncState()
            navigationView?.setNavigationItemSelectedListener { menuItem ->
                when (menuItem.getItemId()) {
                    // Menu Pads
                    R.id.nav_soundfonts -> FragmentsUtils.showSoundFontsFragment(this)
                    R.id.nav_program -> {
                        // default drums channel
                        var midiChannel: Int = 9
                        // A missing project or missing track 0 leaves the default of 9, the
                        // zero-based General MIDI percussion channel. Otherwise the first track's
                        // channel is passed to the program screen.
                        val track = midiProject?.getTrack(0)
                        if (track != null ) {
                            midiChannel = track.channelNumber
                        }
                        FragmentsUtils.showChannelProgramFragment(this,midiChannel)
                    }
                    R.id.nav_pads_mode -> FragmentsUtils.showDrumPadsFragment(this)
                    R.id.nav_perform -> FragmentsUtils.showPerformFragment(this)

                    // Menu Percussions
                    R.id.nav_sequencer -> FragmentsUtils.showSequencerFragment(this)
                    R.id.nav_sequences -> FragmentsUtils.showSequencesFragment(this)

                    // Menus Advanced Sequencer
                    R.id.nav_midi -> FragmentsUtils.showMidiConnectionsFragment(this)
                    R.id.nav_tracks -> FragmentsUtils.showTracksFragment(this)
                    R.id.nav_channels -> FragmentsUtils.showChannelsFragment(this)


                    // Menu Export
                    R.id.nav_old_export_wav -> FragmentsUtils.showExportWavBeforeApi29Fragment(this,
                            MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV)
                    R.id.nav_old_export_ogg -> FragmentsUtils.showExportOggBeforeApi29Fragment(this,
                            MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG)
                    R.id.nav_old_export_midi -> FragmentsUtils.showExportMidiFragment(this,
                            MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI)

                    // Menu Settings
                    R.id.nav_settings -> FragmentsUtils.showSettingsFragment(this)
                    R.id.nav_old_save_project -> FragmentsUtils.showSaveProjectFragment(this)
                    R.id.nav_old_open_project -> FragmentsUtils.showProjectsFragment(this)
                    R.id.nav_debug -> FragmentsUtils.showDebugFragment(this)
                    R.id.nav_debugUiElements -> FragmentsUtils.showDebugUiElementsFragment(this)
                    R.id.nav_mixer -> FragmentsUtils.showMixerFragment(this)
                    R.id.nav_reverb -> FragmentsUtils.showReverbFragment(this)

                    // Menu Help
                    R.id.nav_help_about -> FragmentsUtils.showHelpAboutFragment(this)
                    R.id.nav_privacy_project_report -> FragmentsUtils.showProjectReportFragment(this)
                    R.id.nav_privacy_policy -> FragmentsUtils.showPrivacyPolicyFragment(this)

                    // Menu Android App Settings
                    R.id.nav_app_settings -> {
                        // Builds an ACTION_APPLICATION_DETAILS_SETTINGS intent with a package: URI
                        // for this app's own package name.
                        val intent: Intent = Intent()
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri: Uri = Uri.parse("package:" + this.getPackageName())
                        intent.setData(uri)
                        startActivity(intent) // opens Android App Info page
                    }
                    else -> {} // do nothing
                }

                // close navigation drawer
                drawerLayout?.closeDrawers()
                // Returning false tells NavigationView not to mark the tapped item as selected.
                // Drawer closing is handled just above, for every id, including unknown ones.
                false
            }

            // Captured here because inside the header's apply block, this refers to the header
            // View rather than the activity.
            val mainActivity = this
            navigationView?.getHeaderView(0)?.apply {
                val imageButton = findViewById<View>(R.id.projectNewImageButton)
                imageButton?.apply {
                    // The tooltip reuses the button's content description, so the accessible label
                    // and the hover text stay the same.
                    TooltipCompat.setTooltipText(imageButton, imageButton.contentDescription)
                }
                imageButton?.setOnClickListener {
                    // Creating a new project is confirmed in a dialog before the view model is
                    // asked to do it.
                    val builder = AlertDialog.Builder(mainActivity)
                    builder.setTitle(R.string.new_project)
                    builder.setMessage(R.string.new_project_confirm_message)
                    builder.setPositiveButton(R.string.create_new_project) { dialog, _ ->
                        dialog.dismiss()
                        // A null viewModel counts as failure. The drawer closes only when
                        // createProject returns true, so on failure it stays open.
                        if (viewModel?.createProject() ?: false) {
                            drawerLayout?.closeDrawer(Gravity.START)
                        }
                    }
                    builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }

                val imageButtonOpen: View? = findViewById(R.id.projectOpenImageButton)
                imageButtonOpen?.apply {
                    TooltipCompat.setTooltipText(imageButtonOpen, imageButtonOpen.contentDescription)
                }
                imageButtonOpen?.setOnClickListener {
                    // The open and save buttons start an activity-result request and, unlike the
                    // settings button, leave the drawer open.
                    FragmentsUtils.requestOpenProjectActivityResult(mainActivity)
                }

                val imageButtonSave: View? = findViewById(R.id.projectSaveImageButton)
                imageButtonSave?.apply {
                    TooltipCompat.setTooltipText(imageButtonSave, imageButtonSave.contentDescription)
                }
                imageButtonSave?.setOnClickListener {
                    FragmentsUtils.requestSaveProjectActivityResult(mainActivity)
                }

                val imageButtonSettings: View? = findViewById(R.id.projectSettingsImageButton)
                imageButtonSettings?.apply {
                    TooltipCompat.setTooltipText(imageButtonSettings, imageButtonSettings.contentDescription)
                }
                imageButtonSettings?.setOnClickListener {
                    FragmentsUtils.showProjectSettingsFragment(mainActivity)
                    drawerLayout?.closeDrawer(Gravity.START)
                }

                val allNotesOffImageButton: View? = findViewById(R.id.allNotesOffImageButton)
                allNotesOffImageButton?.apply {
                    TooltipCompat.setTooltipText(allNotesOffImageButton, allNotesOffImageButton.contentDescription)
                }
                allNotesOffImageButton?.setOnClickListener {
                    // The toast appears even when viewModel is null and no message was actually
                    // sent.
                    viewModel?.allNotesOff()
                    Toast.makeText(mainActivity,
                            getString(R.string.all_notes_off_sent), Toast.LENGTH_LONG).show()
                }

                val purchaseImageButton: View? = findViewById(R.id.purchaseButton)
                purchaseImageButton?.apply {
                    TooltipCompat.setTooltipText(purchaseImageButton, getString(R.string.purchases))
                }
                purchaseImageButton?.setOnClickListener {

                    // When no products are cached yet, a click only requests them. The purchase
                    // dialog starts on this path only when the list already holds at least one
                    // product.
                    if (inAppBillingProducts.isEmpty()) {

                        MainActivityInAppUtils.requestInAppProducts(mainActivity,
                                mBillingClient, object : MainActivityInAppUtils.ProductsLoadedListener {
                            override fun productsLoaded(response: Int, error: String, productsList: List<MainActivityInAppUtils.InAppBillingProduct>) {

                                // billing error response code
                                if (response == 6) {
                                    // The error toast for this response code does not stop the
                                    // call below; productsLoaded still receives whatever list
                                    // arrived.
                                    Toast.makeText(mainActivity, "Error $error", Toast.LENGTH_LONG).show()
                                }

                                MainActivityInAppUtils.productsLoaded(mainActivity, productsList)

                            }
                        })
                    } else {

                        drawerLayout?.closeDrawer(Gravity.START)
                        // The purchase request always uses the first cached product's skuDetails;
                        // any other products are ignored here.
                        MainActivityInAppUtils.showInAppBillingRequest(mainActivity,
                                mBillingClient, inAppBillingProducts[0].skuDetails)

                    }
                }
            }
            // Runs after the header is wired, so the purchase button starts out matching the
            // current premium state.
            showHidePurchaseButton(this)
        }

        refreshProjectLabel(activity, navigationView)

    }

    /**
     * Shows the project's file name without folder or extension. For example, "/music/My Beat.mid"
     * is shown as "My Beat", and "a.b.mid" as "a.b". When there is no file name, the label is
     * hidden with GONE rather than left blank.
     */
    fun refreshProjectLabel(activity: MainActivity?, navigationView: NavigationView?) {
        val textView: TextView? = navigationView?.getHeaderView(0)?.
                findViewById(R.id.projectTextView)
        val fileName = activity?.viewModel?.projectUserFileName
        val displayLabel = if (fileName != null) File(fileName).nameWithoutExtension else null
        textView?.setText(displayLabel)
        textView?.setVisibility(if (displayLabel == null) View.GONE else View.VISIBLE)

    }

    /**
     * Finds the button through the activity's own navigationView field, not a parameter. If the
     * activity, view or button is missing, nothing changes; otherwise premium users get GONE and
     * all others VISIBLE.
     */
    fun showHidePurchaseButton(activity: MainActivity?) {
        val purchaseImageButton: View? = activity?.navigationView?.
                getHeaderView(0)?.findViewById(R.id.purchaseButton)

        purchaseImageButton?.visibility = if (MainActivityInAppUtils.premium(activity)) View.GONE else View.VISIBLE
    }

}
