package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.midi_project.MidiProject;

import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInitUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** MIDI, WAV and OGG export (picker and folder screens) behind the purchase lock. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @After
    public void stop() {
        host.stop();
    }

    /** Starts the app, waits for the default SoundFont, makes a new project with three drum notes. */
    private void startWithNewProject(boolean premium) {
        activity = host.start();
        String soundFont = MainActivityInitUtils.getDefaultSoundFontPath(activity);
        waitFor(() -> {
            for (int i = 0; i < activity.fluidSynthService.getSoundFontCount(); i++)
                if (activity.fluidSynthService.getSoundFont(i) != null
                        && soundFont.equals(activity.fluidSynthService.getSoundFont(i).name)) return true;
            return false;
        });
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { } // the launcher's start of MainActivity
        assertTrue(activity.viewModel.createProject());
        host.idle(Duration.ofMillis(100));
        activity.midiProject.addNote(0, 36, 100, 6);
        activity.midiProject.addNote(24, 38, 100, 30);
        activity.midiProject.addNote(48, 42, 100, 54);
        // the test's own call, as a purchase would
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_iab_premium_enable), premium).commit();
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) host.idle(Duration.ofMillis(50));
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Sequencer toolbar: Export, then one button of the export dialog. */
    private void exportDialogButton(int buttonId) {
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.fragmentSequencerActionExport, 0));
        host.idle(Duration.ofMillis(100));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("folder_create_dialog_fragment");
        dialog.getDialog().findViewById(buttonId).performClick();
        host.idle(Duration.ofMillis(200));
    }

    /** The system's document creator: answers the started ACTION_CREATE_DOCUMENT with a file the test owns. */
    private File answerPicker(String name, String mimeType) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", started);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals(mimeType, started.intent.getType());
        File file = new File(folder.getRoot(), name);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** Drawer item of an old folder screen; the user grants the storage permission it asks for. */
    private Fragment openOldScreen(int navId, String tag) {
        activity.navigationView.getMenu().performIdentifierAction(navId, 0);
        host.idle(Duration.ofMillis(100));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { } // the permission dialog's intent
        activity.onRequestPermissionsResult(requestCode, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.idle(Duration.ofMillis(200));
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types a file name and presses the screen's save button. */
    private File saveInFolder(Fragment screen, String name, int saveId, String extension) {
        ((EditText) screen.requireView().findViewById(R.id.fileNameEditText)).setText(name);
        View save = screen.requireView().findViewById(saveId);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        return new File(Environment.getExternalStorageDirectory(), name + "." + extension);
    }

    private static List<int[]> noteOns(File midiFile) throws Exception {
        Sequence sequence = MidiSystem.getSequence(midiFile);
        assertEquals(Sequence.PPQ, sequence.getDivisionType(), 0f);
        assertEquals(24, sequence.getResolution());
        List<int[]> notes = new ArrayList<>();
        for (Track track : sequence.getTracks())
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (event.getMessage() instanceof ShortMessage && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                    ShortMessage on = (ShortMessage) event.getMessage();
                    notes.add(new int[] {(int) event.getTick(), on.getChannel(), on.getData1(), on.getData2()});
                }
            }
        return notes;
    }

    private static void assertProjectNotes(File midiFile) throws Exception {
        List<int[]> notes = noteOns(midiFile);
        assertEquals(3, notes.size());
        assertArrayEquals(new int[] {0, 9, 36, 100}, notes.get(0));
        assertArrayEquals(new int[] {24, 9, 38, 100}, notes.get(1));
        assertArrayEquals(new int[] {48, 9, 42, 100}, notes.get(2));
    }

    @Test
    public void exportMidiThroughPickerAndFolderScreen() throws Exception {
        startWithNewProject(true);

        exportDialogButton(R.id.exportMidiButton);
        File picked = answerPicker("project.mid", "audio/midi");
        assertProjectNotes(picked);

        Fragment screen = openOldScreen(R.id.nav_old_export_midi, ExportMidiFragment.TAG);
        File saved = saveInFolder(screen, "beat", R.id.saveButton, "mid");
        host.idle(Duration.ofMillis(100));
        assertProjectNotes(saved);
    }

    /** Opens a folder screen that nothing in the app opens any more, as FragmentsUtils' show functions do. */
    private Fragment openUnlinkedScreen(Fragment screen, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, screen, tag).addToBackStack(tag).commit();
        host.idle(Duration.ofMillis(200));
        return screen;
    }

    /** Presses save on a folder screen and waits until the screen enables its buttons again. */
    private File exportInFolder(Fragment screen, String name, int saveId, String extension) {
        File file = saveInFolder(screen, name, saveId, extension);
        View save = screen.requireView().findViewById(saveId);
        assertFalse(save.isEnabled());
        waitFor(save::isEnabled);
        return file;
    }

    /** A 16-bit PCM WAV whose samples are not all silent. */
    private static void assertAudibleWav(File wav) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes.array(), 8, 4, "US-ASCII"));
        assertEquals(1, bytes.getShort(20));
        assertEquals(16, bytes.getShort(34));
        assertEquals(bytes.capacity() - 44, bytes.getInt(40));
        int peak = 0;
        for (int i = 44; i + 1 < bytes.capacity(); i += 2) peak = Math.max(peak, Math.abs(bytes.getShort(i)));
        assertTrue("silent WAV, peak " + peak, peak > 1000);
    }

    /** An Ogg stream whose first page carries the Vorbis identification header. */
    private static void assertOggVorbis(File ogg) throws Exception {
        byte[] bytes = Files.readAllBytes(ogg.toPath());
        assertEquals("OggS", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("\u0001vorbis", new String(bytes, 28, 7, "US-ASCII"));
        assertTrue("ogg of " + bytes.length + " bytes", bytes.length > 8000);
    }

    @Test
    public void exportWavThroughPickerAndFolderScreens() throws Exception {
        startWithNewProject(true);

        exportDialogButton(R.id.exportWavButton);
        File picked = answerPicker("project.wav", "audio/x-wav");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("export_wav_fragment");
        waitFor(() -> dialog.getDialog().findViewById(R.id.fileExportedTextView).getVisibility() == View.VISIBLE);
        assertAudibleWav(picked);
        dialog.dismiss();

        assertAudibleWav(exportInFolder(openOldScreen(R.id.nav_old_export_wav, ExportWavBeforeApi29Fragment.TAG),
                "beat", R.id.saveButton, "wav"));
        assertAudibleWav(exportInFolder(openUnlinkedScreen(ExportWavFragment.Companion.newInstance(null), ExportWavFragment.TAG),
                "beat2", R.id.saveButton, "wav"));
    }

    @Test
    public void cancelledPickerExportsNothing() {
        startWithNewProject(true);
        exportDialogButton(R.id.exportWavButton);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        host.idle(Duration.ofMillis(500));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("export_wav_fragment");
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.exportWavProgressBar).getVisibility());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.chooseFileButton).getVisibility());
        assertFalse(new File(activity.getExternalFilesDir(null), "tmp.wav").exists());
    }

    @Test
    public void exportOggThroughPickerAndFolderScreens() throws Exception {
        startWithNewProject(true);

        exportDialogButton(R.id.exportOggButton);
        File picked = answerPicker("project.ogg", "audio/ogg");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ExportOggDialogFragment.TAG);
        waitFor(() -> dialog.getDialog().findViewById(R.id.fileExportedTextView).getVisibility() == View.VISIBLE);
        assertOggVorbis(picked);
        dialog.dismiss();

        assertOggVorbis(exportInFolder(openOldScreen(R.id.nav_old_export_ogg, ExportOggBeforeApi29Fragment.TAG),
                "beat", R.id.exportButton, "ogg"));
        assertOggVorbis(exportInFolder(openUnlinkedScreen(ExportOggFragment.Companion.newInstance(null), ExportOggFragment.TAG),
                "beat2", R.id.exportButton, "ogg"));
    }

    @Test
    public void unpaidExportsMidiInputsAndCatalogShowThePurchaseDialog() {
        startWithNewProject(false);

        exportDialogButton(R.id.exportWavButton);
        assertPurchaseDialogInstead();
        exportDialogButton(R.id.exportOggButton);
        assertPurchaseDialogInstead();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_old_export_midi, 0);
        host.idle(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertPurchaseDialogInstead();

        // a MIDI input port: ticking it shows the purchase dialog and leaves it unticked
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.fragmentSequencerActionMidiConnections, 0));
        host.idle(Duration.ofMillis(300));
        ViewGroup inputs = activity.getSupportFragmentManager().findFragmentByTag(MidiConnectionsFragment.TAG)
                .requireView().findViewById(R.id.midiInputsLayout);
        CheckBox input = null;
        for (int i = 0; i < inputs.getChildCount() && input == null; i++) {
            CheckBox box = inputs.getChildAt(i).findViewById(R.id.connectCheckBox);
            if (box.isEnabled()) input = box;
        }
        input.performClick();
        host.idle(Duration.ofMillis(100));
        assertFalse(input.isChecked());
        assertPurchaseDialogInstead();
        activity.getSupportFragmentManager().popBackStack();

        // a catalog project: opening it shows the purchase dialog and leaves the project as it is
        MidiProject project = activity.midiProject;
        Fragment projects = openOldScreen(R.id.nav_old_open_project, "projects_fragment");
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.fragmentProjectsActionCatalog, 0));
        host.idle(Duration.ofMillis(300));
        RecyclerView list = projects.requireView().findViewById(R.id.barsRecyclerView);
        View catalogProject = null;
        for (int i = 0; i < list.getChildCount() && catalogProject == null; i++)
            if (new File((String) list.getChildAt(i).getTag()).isFile()) catalogProject = list.getChildAt(i);
        catalogProject.performClick();
        host.idle(Duration.ofMillis(100));
        assertSame(project, activity.midiProject);
        assertPurchaseDialogInstead();
    }

    /** The purchase dialog shows instead of the export; buying through the store stand-in leaves premium off. */
    private void assertPurchaseDialogInstead() {
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        DialogFragment purchase = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG);
        assertNotNull(purchase);
        purchase.getDialog().findViewById(R.id.purchaseButton).performClick();
        host.idle(Duration.ofMillis(200));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG));
        assertFalse(MainActivityInAppUtils.INSTANCE.premium(activity));
    }
}
