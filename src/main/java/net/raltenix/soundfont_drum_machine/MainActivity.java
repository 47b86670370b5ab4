/*
 * Runs the app's one activity and wires its shared state to whichever screens are open. onCreate
 * applies the stored orientation lock, runs the init step, inflates the layout, obtains the view
 * model and copies its LiveData values into the public fields that fragments read through the
 * getters. It then hands the toolbar, billing, drawer and back stack to their helpers. Four
 * listener objects receive project, clock, MIDI connector and playback events from the view model,
 * and most of them pass each event to the UI thread before updating screens found by tag. Picker
 * results, the Ogg launcher and permission answers are routed by request code, and onDestroy
 * detaches every listener.
 */
package net.raltenix.soundfont_drum_machine;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midi_clock_service.MidiClockCalculator;
import net.raltenix.midi_project.MidiProject;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.quit_confirm.QuitConfirmHelper;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModelProjectUtils;
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceService;
import net.raltenix.soundfont_drum_machine.fragments.ReverbFragment;
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityBackStackUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityDrawerHelper;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInitUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityProjectUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils;
import net.raltenix.soundfont_drum_machine.utils.UriUtils;

/**
 * The app's single screen host. Its logic lives in the utils (init, toolbar, drawer, back stack,
 * in-app) and in MainActivityViewModel; this class joins them and forwards the view model's
 * events to the screens that show them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for the storage permission prompt. onRequestPermissionsResult maps each one to
     * the screen it opens once every permission is granted, and passes the three export codes on
     * to that screen.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV = 1;
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG = 2;
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI = 3;
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS = 4;
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT = 5;
    public static final int REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT = 6;

    /**
     * Request codes for document picker results, handled in onActivityResult: 101 opens a project,
     * 102 saves it and 103 exports MIDI. They are distinct from the permission codes 1 to 6.
     */
    public static final int ACTION_OPEN_DOCUMENT_TEXT = 101;
    public static final int ACTION_CREATE_DOCUMENT_TEXT = 102;
    public static final int ACTION_CREATE_DOCUMENT_EXPORT_MIDI = 103;

    /**
     * Set by the view model's LiveData observers, and midiProject also by onProjectLoaded. Each
     * field stays null until its first value arrives, so readers must handle null.
     */
    public MidiProject midiProject;
    public MainActivityViewModel viewModel;
    public Toolbar toolbar;
    public FluidSynthService fluidSynthService;
    /**
     * Written only in the service observer as service != null, so it always changes together with
     * fluidSynthService.
     */
    public boolean fluidSynthServiceBound;
    public MidiConnectorService midiConnectorService;
    public MidiVirtualDeviceService midiVirtualDeviceService;
    /**
     * Created in onCreate by setupInApp and ended in onDestroy if it is not null.
     */
    public BillingClient mBillingClient;
    /**
     * Starts empty, and nothing in this class adds to it.
     */
    public List<MainActivityInAppUtils.InAppBillingProduct> inAppBillingProducts = new ArrayList<>();
    /**
     * This class never assigns the toggle itself. onCreate passes whatever it holds after
     * setupDrawer on to setupBackStack.
     */
    public ActionBarDrawerToggle actionBarDrawerToggle;
    public NavigationView navigationView;
    /**
     * Read by the home button and back handling, which both check it for null before use.
     */
    private DrawerLayout drawerLayout;

    /** The Ogg export picks its destination here and hands it to the export dialog. */
    public final ActivityResultLauncher<Intent> exportOggActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onExportOggResult);

    /**
     * Accessors for the fragments. Each returns the field as last set, which may still be null
     * early in the activity's life.
     */
    public MidiProject getMidiProject() { return midiProject; }
    public MainActivityViewModel getViewModel() { return viewModel; }
    public Toolbar getToolbar() { return toolbar; }
    public FluidSynthService getFluidSynthService() { return fluidSynthService; }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lock is applied before setContentView. A stored 1 locks portrait, 2 locks landscape,
        // and any other value leaves the requested orientation untouched.
        int lockScreenOrientation = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getString(R.string.prefs_lock_screen_orientation_int), MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION);
        if (lockScreenOrientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (lockScreenOrientation == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The default SoundFont and the catalog are copied out before the view model loads the
        // project that uses them.
        MainActivityInitUtils.init(this);

        setContentView(R.layout.activity_main);
        // These views exist only after setContentView. The toolbar becomes the support action bar
        // before the toolbar and drawer helpers below receive it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // ViewModelProvider returns the same view model instance after a configuration change, so
        // the state it holds outlives a rotation while this activity is rebuilt.
        viewModel = new ViewModelProvider(this).get(MainActivityViewModel.class);
        // Observers and forwarders are attached before the helpers run. LiveData replays its
        // latest value once the activity starts, so the fields are filled even when the value was
        // set before this activity existed.
        observeViewModel();

        MainActivityToolbarUtils.INSTANCE.initToolbar(this, toolbar);
        MainActivityToolbarUtils.INSTANCE.initStartButtonShowCase(this, toolbar);
        mBillingClient = MainActivityInAppUtils.INSTANCE.setupInApp(this);
        MainActivityDrawerHelper.INSTANCE.setupDrawer(this, drawerLayout, navigationView,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Must follow setupDrawer, because it receives the toggle field's value as it stands at
        // this point.
        MainActivityBackStackUtils.INSTANCE.setupBackStack(this, actionBarDrawerToggle);

        // Only on a fresh start. After recreation the fragment manager restores its own fragments,
        // and adding the start fragment again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentsUtils.INSTANCE.showActivityStartFragment(this);
        }
    }

    private void observeViewModel() {
        // Each new project replaces the field and redraws the toolbar, the drawer label and the
        // open project screens.
        viewModel.midiProjectLiveData().observe(this, project -> {
            midiProject = project;
            refreshProjectViews();
        });
        viewModel.fluidSynthServiceLiveData().observe(this, service -> {
            fluidSynthService = service;
            fluidSynthServiceBound = service != null;
        });
        viewModel.midiConnectorLiveData().observe(this, service -> midiConnectorService = service);
        viewModel.midiVirtualDeviceServiceLiveData().observe(this, service -> midiVirtualDeviceService = service);

        // The view model keeps these five forwarders until onDestroy sets each back to null. They
        // are final fields created with this activity, so a rebuilt activity registers its own
        // set.
        viewModel.setMidiProjectListenerForward(midiProjectListener);
        viewModel.setMidiClockServiceListenerForward(midiClockListener);
        viewModel.setOnSomethingListener(viewModelListener);
        viewModel.setMidiConnectorServiceListenerForward(midiConnectorListener);
        viewModel.setFluidSynthListenerForward(fluidSynthListener);
    }

    @Override
    protected void onDestroy() {
        // The view model outlives a rotation; it must not call back into this destroyed activity.
        viewModel.setMidiProjectListenerForward(null);
        viewModel.setMidiClockServiceListenerForward(null);
        viewModel.setOnSomethingListener(null);
        viewModel.setMidiConnectorServiceListenerForward(null);
        viewModel.setFluidSynthListenerForward(null);
        // Ends the connection only if setupInApp returned a client.
        if (mBillingClient != null) mBillingClient.endConnection();
        super.onDestroy();
    }

    /** Toolbar, drawer label and the screens that show the whole project. */
    private void refreshProjectViews() {
        // Math.round turns a float bpm of 119.6 into 120 for the button. With no project yet, the
        // button shows three dots instead.
        MainActivityToolbarUtils.INSTANCE.refreshBpmButton(toolbar,
                midiProject != null ? String.valueOf(Math.round(midiProject.getBpm())) : "...");
        MainActivityDrawerHelper.INSTANCE.refreshProjectLabel(this, navigationView);
        // Fragments are looked up by tag on each call rather than held, so a screen that is not
        // open is simply skipped. A fragment on the back stack can exist without a view, hence the
        // getView check before its widgets are touched.
        SequencerFragment sequencerFragment = findFragment(SequencerFragment.Companion.getTAG(), SequencerFragment.class);
        if (sequencerFragment != null && sequencerFragment.getView() != null) sequencerFragment.refreshItemList();
        PerformFragment performFragment = findFragment(PerformFragment.TAG, PerformFragment.class);
        if (performFragment != null && performFragment.getView() != null) performFragment.onProjectLoaded();
    }

    /**
     * Returns the fragment with this tag only if it has the given type. Class.isInstance is false
     * for null, so a missing tag and a wrong type both give null instead of a ClassCastException.
     */
    @Nullable
    private <T extends Fragment> T findFragment(String tag, Class<T> type) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** A loaded SoundFont gets its synth id: the SoundFonts screen lists it anew. */
    private final MainActivityViewModel.OnLoadSoundFontListener fluidSynthListener = new MainActivityViewModel.OnLoadSoundFontListener() {
        // Rebuilds the list on the calling thread, not through runOnUiThread, and only when the
        // screen has a view. Load errors are not shown here.
        @Override public void onLoaded() {
            SoundFontsFragment soundFonts = findFragment(SoundFontsFragment.TAG, SoundFontsFragment.class);
            if (soundFonts != null && soundFonts.getView() != null) soundFonts.createSoundFontsViews();
        }
        @Override public void onError() {}
    };

    /**
     * Receives project changes forwarded by the view model. Each handler runs its update through
     * runOnUiThread, which runs at once on the UI thread and otherwise posts. The handler then
     * updates only the screens found by tag, and handlers with empty bodies ignore their event
     * here.
     */
    private final MainActivityViewModel.OnMidiProjectUpdateListener midiProjectListener = new MainActivityViewModel.OnMidiProjectUpdateListener() {
        @Override public void onProjectLoaded(MidiProject project, String filePath) {
            // Sets the field just as the LiveData observer does, so the views also refresh when a
            // load is reported through this listener.
            runOnUiThread(() -> { midiProject = project; refreshProjectViews(); });
        }
        // The toolbar button gets the rounded value, while the tempo screen gets the raw float.
        @Override public void onBpmChange(float bpm) {
            runOnUiThread(() -> {
                MainActivityToolbarUtils.INSTANCE.refreshBpmButton(toolbar, String.valueOf(Math.round(bpm)));
                ProjectBpmFragment fragment = findFragment(ProjectBpmFragment.Companion.getTAG(), ProjectBpmFragment.class);
                if (fragment != null && fragment.getView() != null) fragment.refreshBpmViews(bpm);
            });
        }
        @Override public void onChangeTrackChannelNumber(int trackIndex, int channelNumber) {
            runOnUiThread(() -> {
                TrackSettingsFragment fragment = findFragment("track_settings_fragment", TrackSettingsFragment.class);
                if (fragment != null) fragment.onChangeTracksChannelNumber(trackIndex);
            });
        }
        @Override public void onChangeTrackMute(int trackIndex, boolean muted) {
            runOnUiThread(() -> {
                // A track mute shows in both the mixer and the track settings screen, whichever of
                // them are present.
                MixerFragment fragment = findFragment("mixer_fragment", MixerFragment.class);
                if (fragment != null) fragment.onChangeTrackMute(trackIndex);
                TrackSettingsFragment settings = findFragment(TrackSettingsFragment.TAG, TrackSettingsFragment.class);
                if (settings != null) settings.onChangeTrackMute(trackIndex);
            });
        }
        @Override public void onChangeChannelMute(int channelIndex, boolean muted) {
            runOnUiThread(() -> {
                MixerFragment fragment = findFragment("mixer_fragment", MixerFragment.class);
                if (fragment != null) fragment.onChangeChannelMute(channelIndex, muted);
            });
        }
        @Override public void onChangeChannelCc(int channelIndex, int cc, int value) {
            // CC 7 is the channel volume that the mixer faders show.
            if (cc == 7) runOnUiThread(() -> {
                MixerFragment fragment = findFragment("mixer_fragment", MixerFragment.class);
                // Scales 0 to 127 into the percentage the fader uses: 127 gives 100 and 64 gives
                // about 50.4. Any CC other than 7 never reaches the UI thread.
                if (fragment != null) fragment.refreshVolumeSeekbar(channelIndex, value * 100f / 127f);
                ChannelSettingsFragment settings = findFragment(ChannelSettingsFragment.TAG, ChannelSettingsFragment.class);
                if (settings != null) settings.onChangeChannelCc(channelIndex, cc);
            });
        }
        @Override public void onSoloTrackChange(int trackIndex) {
            runOnUiThread(() -> {
                TrackSettingsFragment fragment = findFragment(TrackSettingsFragment.TAG, TrackSettingsFragment.class);
                if (fragment != null) fragment.onSoloTrackChange(trackIndex);
            });
        }
        // Program, division, pattern, chord and SoundFont list events have no screen to update
        // from here and are ignored.
        @Override public void onChangeChannelProgram(int channelIndex, int soundFontIndex, int programBankNum, int program) {}
        @Override public void onChangeTrackRecord(int trackIndex, boolean toRecord) {
            runOnUiThread(() -> {
                TrackSettingsFragment fragment = findFragment(TrackSettingsFragment.TAG, TrackSettingsFragment.class);
                if (fragment != null) fragment.onChangeTrackRecord(trackIndex);
            });
        }
        @Override public void onChangeTracksMidiInputChannelNumber(int trackIndex, int channelNumber) {
            runOnUiThread(() -> {
                TrackSettingsFragment fragment = findFragment(TrackSettingsFragment.TAG, TrackSettingsFragment.class);
                if (fragment != null) fragment.onChangeTracksMidiInputChannelNumber(trackIndex, channelNumber);
            });
        }
        @Override public void onChangeSequenceDivision(int index, int division) {}
        @Override public void onChangeSequenceGridEditorDivision(int index, int division) {}
        @Override public void onChangeSequenceCustomBpm(int index, boolean isCustomBpmElseGlobalBpm) {
            runOnUiThread(() -> {
                SequenceSettingsFragment fragment = findFragment(SequenceSettingsFragment.TAG, SequenceSettingsFragment.class);
                if (fragment != null) fragment.onChangeSequenceCustomBpm(index);
            });
        }
        @Override public void onChangeSequenceBpm(int index, float bpm) {
            runOnUiThread(() -> {
                SequenceSettingsFragment fragment = findFragment(SequenceSettingsFragment.TAG, SequenceSettingsFragment.class);
                if (fragment != null) fragment.onChangeSequenceBpm(index);
            });
        }
        @Override public void onClearPattern(int index) {}
        @Override public void onImportPattern(int sourcePatternId, int targetPatternId) {}
        @Override public void onEditPatternFillModeChange(int fillMode) {}
        @Override public void onChangeEditSequenceIndex(int sequenceIndex) {}
        // Both sequencer item changes redraw the whole item list, not a single row.
        @Override public void onChangeSequencerItemSequenceId(int itemPosition, int sequenceId) { refreshSequencerItems(); }
        @Override public void onChangeSequencerItemNumberOfLoop(int itemPosition, int numberOfLoop) { refreshSequencerItems(); }
        @Override public void onChangeChordSequenceChord(int sequenceIndex, int fillType, int tick, int rootNote) {}
        @Override public void onSoundFontAdded(String soundFontPath) {}
        @Override public void onSoundFontUpdated(String soundFontPath) {}
        @Override public void onSoundFontRemoved(String soundFontPath) {}
        // The reverb screen gets the setting's key and the id of the input that changed it, but
        // not the value itself.
        @Override public void onFluidSynthSettingsIntChanged(String key, int value, int inputId) {
            runOnUiThread(() -> {
                ReverbFragment fragment = findFragment(ReverbFragment.TAG, ReverbFragment.class);
                if (fragment != null && fragment.getView() != null) fragment.onFluidSynthSettingsIntChanged(key, inputId);
            });
        }
        @Override public void onFluidSynthSettingsNumChanged(String key, double value, int inputId) {
            runOnUiThread(() -> {
                ReverbFragment fragment = findFragment(ReverbFragment.TAG, ReverbFragment.class);
                if (fragment != null && fragment.getView() != null) fragment.onFluidSynthSettingsNumChanged(key, inputId);
            });
        }

        // Shared by the two sequencer item handlers. It posts the refresh so it runs on the UI
        // thread whatever thread reported the change.
        private void refreshSequencerItems() {
            runOnUiThread(() -> {
                SequencerFragment sequencer = findFragment(SequencerFragment.Companion.getTAG(), SequencerFragment.class);
                if (sequencer != null && sequencer.getView() != null) sequencer.refreshItemList();
            });
        }
    };

    /** Clock events come from the clock thread: every screen update goes through the UI thread. */
    private final MainActivityViewModel.OnMidiClockListener midiClockListener = new MainActivityViewModel.OnMidiClockListener() {
        // Binding the clock needs no screen update here.
        @Override public void onClockBind() {}
        @Override public void onBpmChanged(float bpm) {
            // Uses the same rounding as the project listener, so 90.4 shows as 90.
            runOnUiThread(() -> MainActivityToolbarUtils.INSTANCE.refreshBpmButton(toolbar, String.valueOf(Math.round(bpm))));
        }
        @Override public void onLengthChanged(int numerator, int denominator, int resolution, int sequenceNumberOfBars) {
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshBarInfoTextView(numerator, denominator, resolution, sequenceNumberOfBars);
            });
        }
        @Override public void onDivisionChanged(int division) {
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshDivisionTextView(division);
            });
        }
        // refreshControls receives false, true for every running state (start, continue and slave
        // continue) and true, false on stop.
        @Override public void onStartPlaying(float bpm, boolean startTempo, boolean slave) {
            runOnUiThread(() -> MainActivityToolbarUtils.INSTANCE.refreshControls(toolbar, false, true));
        }
        @Override public void onStopPlaying(boolean slave) {
            runOnUiThread(() -> MainActivityToolbarUtils.INSTANCE.refreshControls(toolbar, true, false));
        }
        @Override public void onContinuePlaying() {
            runOnUiThread(() -> MainActivityToolbarUtils.INSTANCE.refreshControls(toolbar, false, true));
        }
        @Override public void onSlaveContinue() {
            runOnUiThread(() -> MainActivityToolbarUtils.INSTANCE.refreshControls(toolbar, false, true));
        }
        @Override public void onStartTempoClock(boolean startTempo, int startTempoClockIndex, int startTempoNumberOfClocks) {
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshStartTempoTextView(startTempo, startTempoClockIndex, startTempoNumberOfClocks);
            });
        }
        @Override public void onClock(@Nullable MidiClockCalculator calculator) {
            // A tick without a calculator has nothing to show.
            if (calculator == null) return;
            // Both values are read here on the calling thread and captured. The posted update
            // therefore shows this tick's position, not whatever the calculator holds when the UI
            // thread runs it.
            int index = calculator.getSequenceClockEventsIndex();
            int count = calculator.getSequenceNumberOfClock();
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshSequenceClockCounterTextView(index, count);
                // The pattern screen may sit under either tag. The grid tag is tried only when the
                // pattern tag finds nothing of that type.
                PatternFragment pattern = findFragment("pattern_fragment", PatternFragment.class);
                if (pattern == null) pattern = findFragment("grid_fragment", PatternFragment.class);
                if (pattern != null && pattern.getView() != null) pattern.refreshTickLayoutPosition(index);
                PatternVelocityFragment velocity = findFragment("pattern_velocity_dialog_fragment", PatternVelocityFragment.class);
                if (velocity != null && velocity.getView() != null) velocity.refreshTickLayoutPosition(index);
                SequenceChordsFragment chords = findFragment("sequence_chords_fragment", SequenceChordsFragment.class);
                if (chords != null && chords.getView() != null) chords.refreshTickLayoutPosition(index);
            });
        }
        @Override public void onBeat(boolean startTempo, int barBeatCount, int barBeatPosition, int sequenceBeatCount, int sequenceBeatPosition) {
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshBeatTextView(startTempo, barBeatCount, barBeatPosition, sequenceBeatCount, sequenceBeatPosition);
            });
        }
        // One division tick drives the info text and the progress bars of the sequencer, sequences
        // and perform screens together.
        @Override public void onDivision(int barNumberOfDivisions, int barQuantizeIndex, int sequenceNumberOfDivisions, int sequenceDivisionIndex) {
            runOnUiThread(() -> {
                InfoFragment info = findFragment(InfoFragment.TAG, InfoFragment.class);
                if (info != null) info.refreshDivisionClockTextView(barNumberOfDivisions, barQuantizeIndex, sequenceNumberOfDivisions, sequenceDivisionIndex);
                SequencerFragment sequencer = findFragment(SequencerFragment.Companion.getTAG(), SequencerFragment.class);
                if (sequencer != null) sequencer.refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions, sequenceDivisionIndex);
                SequencesFragment sequences = findFragment(SequencesFragment.Companion.getTAG(), SequencesFragment.class);
                if (sequences != null) sequences.refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions, sequenceDivisionIndex);
                PerformFragment perform = findFragment(PerformFragment.TAG, PerformFragment.class);
                if (perform != null) perform.refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions, sequenceDivisionIndex);
            });
        }
        // Reads the playing indexes from the view model inside the posted task, so they are the
        // values at the moment the UI thread runs it.
        @Override public void onSequence() {
            runOnUiThread(() -> {
                SequencerFragment sequencer = findFragment(SequencerFragment.Companion.getTAG(), SequencerFragment.class);
                if (sequencer != null && sequencer.getView() != null) sequencer.refreshPlayingLoopInfo(viewModel.getPlayingSequencerItemIndex());
                SequencesFragment sequences = findFragment(SequencesFragment.Companion.getTAG(), SequencesFragment.class);
                if (sequences != null && sequences.getView() != null) sequences.setCurrentSequence(viewModel.getPlayingSequenceLoopCpt());
            });
        }
    };

    /** MIDI from the connected devices arrives off the UI thread: the MIDI screens show it there. */
    private final MidiConnectorService.MidiConnectorListener midiConnectorListener = new MidiConnectorService.MidiConnectorListener() {
        // Device and port changes all redraw both port lists. Open and connection failures are not
        // shown here.
        @Override public void onDeviceAdded(MidiDeviceInfo info) { refreshMidiPorts(); }
        @Override public void onDeviceRemoved(MidiDeviceInfo info) { refreshMidiPorts(); }
        @Override public void onDeviceOpenFailed(MidiDeviceInfo info) {}
        @Override public void onInputPortConnected(MidiPortWrapper port) { refreshMidiPorts(); }
        @Override public void onInputPortConnectionFailed(MidiPortWrapper port) {}
        @Override public void onOutputPortConnected(MidiPortWrapper port) { refreshMidiPorts(); }
        @Override public void onOutputPortConnectionFailed(MidiPortWrapper port) {}
        @Override public void onSend(byte[] msg, int offset, int count, long timestamp) {
            // Copies only the live slice before posting, so the posted task never reads the
            // caller's array after this method returns. With offset 2 and count 3, the copy holds
            // msg[2] to msg[4] and is passed on with offset 0 and length 3.
            byte[] copy = Arrays.copyOfRange(msg, offset, offset + count);
            runOnUiThread(() -> {
                MidiInputsMappingFragment mapping = findFragment(MidiInputsMappingFragment.TAG, MidiInputsMappingFragment.class);
                if (mapping != null && mapping.getView() != null) mapping.refreshMidiEventTextView(copy, 0, copy.length, timestamp);
                MidiInputsViewerDialogFragment viewer = findFragment(MidiInputsViewerDialogFragment.TAG, MidiInputsViewerDialogFragment.class);
                if (viewer != null && viewer.getView() != null) viewer.addEvent(copy, 0, copy.length, timestamp);
            });
        }

        // Refreshes both the input and output lists of the connections screen, only when that
        // screen has a view.
        private void refreshMidiPorts() {
            runOnUiThread(() -> {
                MidiConnectionsFragment connections = findFragment(MidiConnectionsFragment.TAG, MidiConnectionsFragment.class);
                if (connections != null && connections.getView() != null) {
                    connections.refreshInputsDevices();
                    connections.refreshOutputDevices();
                }
            });
        }
    };

    /**
     * Playback state from the view model. Record, metronome, playing type and all-notes-off need
     * no update here; the other events refresh the perform, sequencer or percussion mixer screen.
     */
    private final MainActivityViewModel.OnSomethingListener viewModelListener = new MainActivityViewModel.OnSomethingListener() {
        @Override public void onRecordChange(boolean enable) {}
        @Override public void onMetronomeChange(boolean enable) {}
        @Override public void onPlayingSequenceIndexChanged(int playingSequenceIndex) { refreshPerform(); }
        @Override public void onPlayingSequencerItemIndexChanged(int playingSequencerItemIndex) {
            runOnUiThread(() -> {
                SequencerFragment sequencer = findFragment(SequencerFragment.Companion.getTAG(), SequencerFragment.class);
                if (sequencer != null && sequencer.getView() != null) sequencer.setPlayingSequencerItemIndex(playingSequencerItemIndex);
            });
        }
        @Override public void onPlayingFillModeChanged(int playingFillMode) { refreshPerform(); }
        @Override public void onNextPlayingSequenceIndexChanged(int nextPlayingSequenceIndex) { refreshPerform(); }
        @Override public void onPlayingTypeChanged(int playingType) {}
        @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
            // Clones the whole array, unlike the connector listener, so offset and count are
            // passed on unchanged. A null array stays null.
            byte[] copy = data != null ? data.clone() : null;
            runOnUiThread(() -> {
                MixerPercussionFragment fragment = findFragment("mixer_percussion_fragment", MixerPercussionFragment.class);
                if (fragment != null && fragment.getView() != null) fragment.onSendMidiEvent(copy, offset, count, timestamp);
            });
        }
        @Override public void onAllNotesOff() {}

        // Shared by the sequence index, fill mode and next sequence handlers; each redraws the
        // same perform info.
        private void refreshPerform() {
            runOnUiThread(() -> {
                PerformFragment perform = findFragment(PerformFragment.TAG, PerformFragment.class);
                if (perform != null && perform.getView() != null) perform.refreshPlayingInfo();
            });
        }
    };

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With screens on the back stack the home button is the back arrow; at the root it
            // opens the drawer (locked closed against swipes, so it is opened here).
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                else drawerLayout.openDrawer(GravityCompat.START);
            }
            // The home press is consumed in both branches; any other item goes to the default
            // handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Order matters: an open drawer closes first, then the back stack pops. Only at the root
        // with the drawer shut does the quit confirmation appear.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            QuitConfirmHelper.INSTANCE.quitConfirm(this);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        // A cancelled picker, or one that returns no document, ends here for all three request
        // codes.
        if (resultCode != RESULT_OK || uri == null) return;

        if (requestCode == ACTION_OPEN_DOCUMENT_TEXT) {
            // A null from getProject skips loadProject through the short-circuit. Both that case
            // and a false from loadProject show the not-loaded toast. The project's name comes
            // from the document's file name.
            MidiProject project = MainActivityViewModelProjectUtils.INSTANCE.getProject(this, uri);
            boolean loaded = project != null
                    && viewModel.loadProject(project, null, UriUtils.INSTANCE.getFileName(this, uri));
            Toast.makeText(this, loaded ? "Project loaded" : "Project not loaded", Toast.LENGTH_LONG).show();
        } else if (requestCode == ACTION_CREATE_DOCUMENT_TEXT) {
            // The name update and the active-project save below run only after a successful write
            // to the chosen document.
            boolean saved = viewModel.saveProject(uri, true);
            if (saved) {
                // The chosen document becomes the project's name, shown in the toolbar and drawer.
                viewModel.setProjectUserFileName(UriUtils.INSTANCE.getFileName(this, uri));
                // Runs after setProjectUserFileName, so it sees the new name.
                viewModel.saveActiveProject();
                MainActivityDrawerHelper.INSTANCE.refreshProjectLabel(this, navigationView);
            }
            Toast.makeText(this, saved ? "File saved" : "File not saved", Toast.LENGTH_LONG).show();
        } else if (requestCode == ACTION_CREATE_DOCUMENT_EXPORT_MIDI) {
            // The export first writes a fixed-name file in the cache directory and then copies it
            // to the chosen document. Each export reuses and overwrites the same path.
            File tmpMidiFile = new File(getCacheDir(), "export.mid");
            // If the MIDI export returns false, && skips writePath and the toast reports failure.
            boolean exported = MainActivityProjectUtils.INSTANCE.exportProjectToMidi(midiProject, tmpMidiFile.getPath())
                    && UriUtils.INSTANCE.writePath(this, tmpMidiFile.getPath(), uri);
            // Deleted whether or not the export succeeded. The return value of delete is ignored.
            tmpMidiFile.delete();
            Toast.makeText(this, exported ? "MIDI file exported" : "MIDI file not exported", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Result of exportOggActivityResultLauncher. The chosen document goes to the Ogg dialog found
     * by tag, and if that dialog is no longer present the result is dropped.
     */
    private void onExportOggResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != RESULT_OK || data == null || data.getData() == null) return;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("export_ogg_dialog_fragment");
        if (fragment instanceof ExportOggDialogFragment) {
            ((ExportOggDialogFragment) fragment).exportProject(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requires a non-empty result with every entry granted. An empty array counts as denied,
        // and [GRANTED, DENIED] ends false after the loop.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        // On denial nothing opens and no message is shown.
        if (!granted) return;

        // Open the screen that asked for the permission.
        switch (requestCode) {
            // The three export screens also receive the request code; the other screens open
            // without it.
            case REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV:
                FragmentsUtils.INSTANCE.showExportWavBeforeApi29Fragment(this, requestCode);
                break;
            case REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG:
                FragmentsUtils.INSTANCE.showExportOggBeforeApi29Fragment(this, requestCode);
                break;
            case REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI:
                FragmentsUtils.INSTANCE.showExportMidiFragment(this, requestCode);
                break;
            case REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS:
                FragmentsUtils.INSTANCE.showProjectsFragment(this);
                break;
            case REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT:
                FragmentsUtils.INSTANCE.showSaveProjectFragment(this);
                break;
            case REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT:
                FragmentsUtils.INSTANCE.showSelectSoundfontFragment(this);
                break;
            // Any other code does nothing.
            default:
                break;
        }
    }
}
