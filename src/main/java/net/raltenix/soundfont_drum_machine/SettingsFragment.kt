/*
 * Settings screen that binds each row to a key in the default SharedPreferences, writing the key
 * when its control changes and applying the matching side effect right away (synth gain, screen
 * orientation, night mode, toolbar start button). onCreate caches the host activity and
 * preferences, onCreateView finds the controls, and onResume attaches listeners before loading the
 * stored values. Setting a control from the stored value can fire its listener, so each listener
 * must tolerate being handed the value it just read. The lower rows only show app, target SDK and
 * device details.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.ShowCaseUtils

/**
 * The control fields are null until onCreateView runs, so every access goes through a safe call.
 */
class SettingsFragment : Fragment() {
    private var mRootView: View? = null

    private var startLongPressStartTempoCheckBox: CheckBox? = null
    private var lockScreenOrientationSpinner: Spinner? = null
    private var dayNightSpinner: Spinner? = null
    private var showSequenceSpinnerInToolbarCheckBox: CheckBox? = null
    private var quitConfirmCheckBox: CheckBox? = null

    /**
     * Only the screen orientation methods use this cached instance; the other handlers fetch the
     * default preferences again each time they run.
     */
    private var defaultSharedPref: SharedPreferences? = null

    private var mActivity: MainActivity? = null

    private var synthGainSeekBar: SeekBar? = null

    companion object {
        var TAG = "settings_fragment"

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        // Kept so handlers can reach the toolbar and the FluidSynth service later, after the
        // fragment is attached.
        mActivity = activity as MainActivity?
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false)

        // init variables
        synthGainSeekBar = mRootView?.findViewById(R.id.synthGainSeekBar)
        startLongPressStartTempoCheckBox = mRootView?.findViewById(R.id.startLongPressStartTempoCheckBox)
        lockScreenOrientationSpinner = mRootView?.findViewById(R.id.lockScreenOrientationSpinner)
        dayNightSpinner = mRootView?.findViewById(R.id.dayNightSpinner)
        showSequenceSpinnerInToolbarCheckBox = mRootView?.findViewById(R.id.showSequenceSpinnerInToolbarCheckBox)
        quitConfirmCheckBox = mRootView?.findViewById(R.id.quitConfirmCheckBox)

        return mRootView
    }

    /**
     * Every resume sets the title, replaces each listener and reloads each control from
     * preferences, so values changed elsewhere show up again.
     */
    override fun onResume() {
        super.onResume()

        // init title
        MainActivityToolbarUtils.setTitle(mActivity?.getToolbar(), getString(R.string.settings), null)

        // init views
        initSynthGain()
        initStartLongPressStartTempo()
        initScreenOrientation()
        initDayNightLayout()
        initShowSequenceSpinnerInToolbar()
        initQuitConfirm()
        initResetShowCase()
        initAppVersion()
        initTargetSdkVersion()
        initDeviceName()
        initDeviceSdkVersion()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Maps the seek bar to a gain: gain = progress / 50, so progress 50 gives 1.0 and progress 100
     * gives 2.0.
     */
    private fun initSynthGain() {
        synthGainSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, position: Int, fromUser: Boolean) {
                // Each change is saved and pushed to the synth, including the change caused by
                // refreshSynthGain, which writes back the value just read.
                var gain = position / 50f
                // update shared pref
                val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context).edit()
                defaultSharedPref.putFloat(activity?.getString(R.string.prefs_synth_gain), gain)
                defaultSharedPref.apply()

                // set gain
                mActivity?.getFluidSynthService()?.run {
                    this.setGain(gain)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        // Must run after the listener is set, so that restoring the stored value also applies it
        // to the synth.
        refreshSynthGain()
    }

    private fun refreshSynthGain() {
        // get gain
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val synthGain = defaultSharedPref.getFloat(activity?.getString(R.string.prefs_synth_gain), 1f)

        // set progress
        synthGainSeekBar?.progress = (100 * synthGain / 2).toInt()
    }

    /**
     * Tapping the whole row toggles the checkbox, and that toggle is what saves the preference.
     */
    private fun initStartLongPressStartTempo() {
        // init startLongPressStartTempo on off layout
        mRootView?.findViewById<View>(R.id.startLongPressStartTempoLayout)?.setOnClickListener {
            // toggle start tempo checkbox
            startLongPressStartTempoCheckBox?.toggle()
        }

        // init checkbox
        startLongPressStartTempoCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // save in shared pref
                val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context).edit()
                defaultSharedPref.putBoolean(activity?.getString(R.string.prefs_start_long_press_start_tempo), isChecked)
                defaultSharedPref.apply()

                // Rebuilds the toolbar start button so it picks up the new long-press setting at
                // once.
                MainActivityToolbarUtils.initStartButton(mActivity, mActivity?.getToolbar())
            }
        })

        // update value
        refreshStartTempo()
    }

    private fun refreshStartTempo() {
        // get long press start tempo
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val isStartLongPressStartTempo = defaultSharedPref.getBoolean(activity?.getString(R.string.prefs_start_long_press_start_tempo), false)

        // update checkbox
        startLongPressStartTempoCheckBox?.isChecked = isStartLongPressStartTempo
    }

    private fun initScreenOrientation() {
        // init screen orientation layout
        mRootView?.findViewById<View>(R.id.lockScreenOrientationLayout)?.setOnClickListener {
            // open spinner
            lockScreenOrientationSpinner?.performClick()
        }

        // init spinner
        lockScreenOrientationSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, parentView: View?, position: Int, id: Long) {
                // Saves the spinner index rather than an ActivityInfo constant;
                // refreshScreenOrientation feeds that index straight back into setSelection.
                defaultSharedPref?.edit()?.putInt(activity?.getString(R.string.prefs_lock_screen_orientation_int), position)?.apply()

                // update requested orientation
                when (position) {
                    1 -> {
                        mActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    2 -> {
                        mActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    else -> {
                        mActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        refreshScreenOrientation()
    }

    private fun refreshScreenOrientation() {
        // get screen orientation int
        val screenOrientationInt = defaultSharedPref?.getInt(mActivity?.getString(R.string.prefs_lock_screen_orientation_int), MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION)
                ?: MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION

        // set spinner position
        lockScreenOrientationSpinner?.setSelection(screenOrientationInt)
    }

    private fun initDayNightLayout() {
        dayNightSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, parentView: View?, position: Int, id: Long) {
                // get shared pref
                val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
                val editSharedPref = defaultSharedPref.edit()

                // get day night mode
                val mode = when (position) {
                    0 -> AppCompatDelegate.MODE_NIGHT_NO
                    1 -> AppCompatDelegate.MODE_NIGHT_YES
                    2 -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }

                // update config
                if (mode != defaultSharedPref.getInt(activity?.getString(R.string.prefs_mode_night), -1)) {
                    // Store Night Mode in the SharedPreferences
                    editSharedPref.putInt(activity?.getString(R.string.prefs_mode_night), mode)
                    editSharedPref.apply()

                    // Set the default night mode
                    AppCompatDelegate.setDefaultNightMode(mode)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        refreshDayNightLayout()
    }

    private fun refreshDayNightLayout() {
        // get shared pref
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)

        // get spinner position
        var spinnerPosition = when (defaultSharedPref.getInt(activity?.getString(R.string.prefs_mode_night), MyApplication.DEFAULT_NIGHT_MODE)) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 3
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> 2
            else -> 0
        }

        // set theme position
        dayNightSpinner?.setSelection(spinnerPosition)
    }

    private fun initShowSequenceSpinnerInToolbar() {
        // init show layout
        mRootView?.findViewById<View>(R.id.showSequenceSpinnerInToolbarLayout)?.setOnClickListener {
            // Flips the checkbox, which treats null as false; the checked-change listener below
            // then saves the new state.
            showSequenceSpinnerInToolbarCheckBox?.isChecked = !(showSequenceSpinnerInToolbarCheckBox?.isChecked ?: false)
        }

        // init checkbox
        showSequenceSpinnerInToolbarCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Only saves the preference. Nothing here refreshes the toolbar, unlike the long-press
            // start-tempo handler.
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // save in shared pref
                val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context).edit()
                defaultSharedPref.putBoolean(activity?.getString(R.string.prefs_show_edit_sequence_spinner_in_toolbar), isChecked)
                defaultSharedPref.apply()
            }
        })

        // update value
        refreshShowSequenceSpinnerInToolbar()
    }

    private fun refreshShowSequenceSpinnerInToolbar() {
        // get show sequence spinner
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val isShowSequenceSpinnerInToolbar = defaultSharedPref.getBoolean(activity?.getString(R.string.prefs_show_edit_sequence_spinner_in_toolbar), false)

        // update checkbox
        showSequenceSpinnerInToolbarCheckBox?.isChecked = isShowSequenceSpinnerInToolbar
    }

    /**
     * Tapping the row toggles the checkbox, which saves the preference.
     */
    private fun initQuitConfirm() {
        // init quit confirm layout
        mRootView?.findViewById<View>(R.id.quitConfirmLayout)?.setOnClickListener {
            quitConfirmCheckBox?.toggle()
        }

        // init checkbox
        quitConfirmCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // save in shared pref
                val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context).edit()
                defaultSharedPref.putBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), isChecked)
                defaultSharedPref.apply()
            }
        })

        // update value
        refreshQuitConfirm()
    }

    private fun refreshQuitConfirm() {
        // get quit confirm
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // Defaults to false when the key has never been written.
        val isQuitConfirm = defaultSharedPref.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)

        // update checkbox
        quitConfirmCheckBox?.isChecked = isQuitConfirm
    }

    private fun initResetShowCase() {
        // Clears the stored showcase state through ShowCaseUtils and confirms with a long toast.
        mRootView?.findViewById<View>(R.id.resetShowCaseLayout)?.setOnClickListener {
            // reset show case
            ShowCaseUtils.reset(mActivity as Context)

            // show toast
            Toast.makeText(mActivity, getString(R.string.reset_showcase), Toast.LENGTH_LONG).show()
        }
    }

    private fun initAppVersion() {
        refreshAppVersion()
    }

    private fun refreshAppVersion() {
        // init version name
        val appVersionTextView = mRootView?.findViewById<TextView>(R.id.appVersionTextView)
        // The version name and code are literal arguments here, not values read from the installed
        // package.
        appVersionTextView?.text = getString(R.string.app_version_with_name_and_code, "1.0.18", 18)
    }

    private fun initTargetSdkVersion() {
        // init target sdk version
        val minSdkTextView = view?.findViewById<TextView>(R.id.minSdkTextView)
        minSdkTextView?.text = getString(R.string.separator_string_colon_string, "Target SDK", activity?.application?.applicationInfo?.targetSdkVersion.toString())
    }


    private fun initDeviceName() {
        // init device name
        val deviceNameTextView = view?.findViewById<TextView>(R.id.deviceNameTextView)
        // Joins manufacturer and model through a dash-separator string resource, then puts the
        // model label in front through a colon-separator resource.
        deviceNameTextView?.text = getString(R.string.separator_string_colon_string, getString(R.string.model), getString(R.string.separator_string_dash_string, android.os.Build.MANUFACTURER, android.os.Build.MODEL))
    }

    private fun initDeviceSdkVersion() {
        // init device sdk version
        val sdkTextView = view?.findViewById<TextView>(R.id.deviceSdkTextView)
        // SDK_INT is the API level of the device running the app, not the app's target.
        sdkTextView?.text = getString(R.string.separator_string_colon_string, getString(R.string.sdk), android.os.Build.VERSION.SDK_INT.toString())
    }

    /**
     * Returning false leaves every menu item for other handlers to process.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }
}
