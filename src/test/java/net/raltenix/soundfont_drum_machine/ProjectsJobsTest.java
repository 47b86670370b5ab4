/*
 * Robolectric tests that drive MainActivity through an AppHost and check how projects are created,
 * saved, opened and kept. The project tests cover a new project from the drawer header, save and
 * open through a document picker that the test answers itself, and the autosave across restarts.
 * The folder tests cover the old storage screens: create a folder, save into it, rename, move and
 * delete files, and open catalog projects only with premium. The helpers share the host and
 * activity fields: pickerDocument backs a content Uri with a real file, answerPicker returns it to
 * the activity's pending request, and row lays out a RecyclerView so its rows exist before it
 * looks them up. Each test ends in stop, which deletes the autosave so the next start loads the
 * default project.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.midi_project.MidiProject;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModelProjectUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** Projects and files: new, save/open through the picker, autosave, the old file screens. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobsTest {
    /**
     * Not final because restart() swaps in a fresh AppHost.
     */
    private AppHost host = new AppHost();
    private MainActivity activity;

    @After
    public void stop() {
        host.stop();
        // later starts in this test JVM load the default project again
        if (activity != null) autosave().delete();
    }

    /** The autosave where the view model keeps the project (its Application's files folder). */
    private File autosave() {
        Application application = activity.viewModel.getApplication();
        return new File(application.getFilesDir(), "current_project.zip");
    }

    /** Sets a note and a sequence label on the project; returns its sequence labels. */
    private static List<String> mark(MidiProject project) {
        // assertMarked reads this back through GridJobsTest.ticksOf for key 81 as tick 5 with the
        // flag false and tick 6 with it true.
        project.getPattern(0, 0).addNote(5, 81, 100, 6);
        // Relabels sequence 0 so that the label list differs from the default; the labels are
        // taken after this change, so the later comparison covers it.
        project.getSequence(0).setLabel("Verse 2");
        return labels(project);
    }

    private static List<String> labels(MidiProject project) {
        List<String> labels = new ArrayList<>();
        // Labels are collected in sequence index order, and assertMarked compares the lists with
        // equals, so the order matters as well as the contents.
        for (int i = 0; i < project.getSequenceCount(); i++) labels.add(project.getSequence(i).getLabel());
        return labels;
    }

    /** A loaded project holds the marked note and the saved sequence labels. */
    private static void assertMarked(List<String> labels, MidiProject project) {
        assertEquals(Collections.singletonList(5), GridJobsTest.ticksOf(project.getPattern(0, 0), 81, false));
        assertEquals(Collections.singletonList(6), GridJobsTest.ticksOf(project.getPattern(0, 0), 81, true));
        assertEquals(labels, labels(project));
    }

    /**
     * The new host builds a new activity, so whatever the test checks after this must have
     * survived the stopped one.
     */
    private void restart() {
        host.stop();
        host = new AppHost();
        activity = host.start();
    }

    @Test
    public void newProjectFromDrawerHeaderReplacesTheProject() {
        activity = host.start();
        MidiProject before = activity.midiProject;

        // The header's new-project button asks for confirmation first; the positive button of the
        // latest dialog confirms it, and idle lets the replacement finish.
        header(R.id.projectNewImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        MidiProject project = activity.midiProject;
        // The project is replaced by a new object, not cleared in place.
        assertNotSame(before, project);
        // the new project's bass track in front of the percussion track, one sequence "Intro"
        assertEquals(2, project.getTrackCount());
        assertEquals(1, project.getSequenceCount());
        assertEquals("Intro", project.getSequence(0).getLabel());
        // A new project has no user file name until it is saved.
        assertNull(activity.viewModel.getProjectUserFileName());
    }

    @Test
    public void saveThroughPickerThenOpenItBack() throws Exception {
        activity = host.start();
        activity.midiProject.setBpm(133f);
        List<String> labels = mark(activity.midiProject);
        // The target file lives in the cache dir; pickerDocument makes a content Uri whose streams
        // read and write it.
        File file = new File(activity.getCacheDir(), "groove.sfdr");
        Uri document = pickerDocument(file);

        // Save starts an ACTION_CREATE_DOCUMENT request; answerPicker checks that action and hands
        // back the Uri, so the write goes through the output stream supplier into the file.
        header(R.id.projectSaveImageButton).performClick();
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, document);

        // The saved document is a zip archive holding a project.json entry.
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("project.json"));
        }
        assertEquals("groove.sfdr", activity.viewModel.getProjectUserFileName());
        // The header shows the name without its extension: "groove.sfdr" is shown as "groove".
        assertEquals("groove", ((TextView) header(R.id.projectTextView)).getText().toString());

        activity.viewModel.createProject();
        idle();
        // A new project comes back at 90 BPM, so the 133 read after opening can only come from the
        // saved document.
        assertEquals(90f, activity.midiProject.getBpm(), 0f);

        header(R.id.projectOpenImageButton).performClick();
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, document);
        assertEquals(133f, activity.midiProject.getBpm(), 0f);
        assertMarked(labels, activity.midiProject);
    }

    @Test
    public void openingADocumentThatHoldsNoProjectKeepsTheProject() throws Exception {
        activity = host.start();
        MidiProject before = activity.midiProject;
        File file = new File(activity.getCacheDir(), "notes.txt");
        // A plain text file that the picker can hand out, but that holds no project.
        java.nio.file.Files.write(file.toPath(), "not a project".getBytes());

        header(R.id.projectOpenImageButton).performClick();
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, pickerDocument(file));

        // A failed open keeps the same project instance and reports it with a toast.
        assertSame(before, activity.midiProject);
        assertEquals("Project not loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectIsKeptAcrossRestartAndDefaultLoadsWithoutIt() throws Exception {
        activity = host.start();
        // The path is taken while an activity exists, because autosave() reads it from the
        // activity's view model.
        File autosave = autosave();
        host.stop();

        // with no current_project.zip, raw/project_default is loaded
        assertTrue(autosave.delete());
        host = new AppHost();
        activity = host.start();
        // The default project is loaded on its own, and only its sequence count and BPM are
        // compared, since the activity's project is a separate object.
        MidiProject defaultProject = MainActivityViewModelProjectUtils.INSTANCE.getDefaultProject(activity);
        assertEquals(defaultProject.getSequenceCount(), activity.midiProject.getSequenceCount());
        assertEquals(defaultProject.getBpm(), activity.midiProject.getBpm(), 0f);

        activity.midiProject.setBpm(77f);
        List<String> labels = mark(activity.midiProject);
        // Nothing is saved by hand here, so the BPM of 77 and the mark can only reach the new
        // activity through what the old one kept.
        restart();
        assertEquals(77f, activity.midiProject.getBpm(), 0f);
        assertMarked(labels, activity.midiProject);
    }

    @Test
    public void oldSaveScreenCreatesFolderAndSavesIntoIt() {
        // The old screens work in Environment's external storage, so read and write permission are
        // granted before the activity starts.
        activity = startWithStoragePermission();
        activity.midiProject.setBpm(141f);
        File root = Environment.getExternalStorageDirectory();

        drawer(R.id.nav_old_save_project);
        // The save screen's toolbar action opens the folder_create_dialog_fragment that the next
        // lines fill in.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_create_folder, 0);
        idle();
        Dialog folderDialog = dialog("folder_create_dialog_fragment");
        ((EditText) folderDialog.findViewById(R.id.folderNameEditText)).setText("beats");
        folderDialog.findViewById(R.id.createButton).performClick();
        idle();
        assertTrue(new File(root, "beats").isDirectory());

        View saveScreen = fragment("save_project_fragment").getView();
        ListView files = saveScreen.findViewById(R.id.filesListView);
        int position = 0;
        while (!"beats".equals(((SaveProjectFragment.MyFile) files.getAdapter().getItem(position)).getTitle())) position++;
        // Clicking the folder row makes it the save screen's current folder, so the save lands
        // inside it.
        files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
        ((EditText) saveScreen.findViewById(R.id.fileNameEditText)).setText("song");
        // leaving the app and coming back keeps the typed name
        host.main.pause().stop().start().resume();
        idle();
        saveScreen.findViewById(R.id.saveButton).performClick();
        idle();

        // The typed name "song" is saved as song.sfdr inside the chosen folder.
        File saved = new File(root, "beats/song.sfdr");
        assertEquals(141f, MainActivityViewModelProjectUtils.INSTANCE.getProject(activity, saved).getBpm(), 0f);
        assertEquals(saved.getPath(), activity.viewModel.getProjectUserFilePath());
        // A successful save closes the save screen.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("save_project_fragment"));
    }

    @Test
    public void oldSaveScreenOffersReplaceForATakenNameAndNothingForNoName() {
        activity = startWithStoragePermission();
        File root = Environment.getExternalStorageDirectory();
        // The file is saved before the screen opens, so the name "taken" collides with taken.sfdr.
        assertTrue(activity.viewModel.saveProject(new File(root, "taken.sfdr"), false));

        drawer(R.id.nav_old_save_project);
        View saveScreen = fragment("save_project_fragment").requireView();
        EditText name = saveScreen.findViewById(R.id.fileNameEditText);
        name.setText("taken");
        // A name that matches an existing file, typed without its extension, offers Replace and
        // hides Save.
        assertEquals(View.VISIBLE, saveScreen.findViewById(R.id.replaceButton).getVisibility());
        assertEquals(View.GONE, saveScreen.findViewById(R.id.saveButton).getVisibility());
        name.setText("");
        // An empty name shows neither button.
        assertEquals(View.GONE, saveScreen.findViewById(R.id.replaceButton).getVisibility());
        assertEquals(View.GONE, saveScreen.findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void oldProjectsScreenOpensRenamesMovesAndDeletes() {
        activity = startWithStoragePermission();
        File root = Environment.getExternalStorageDirectory();
        File set = new File(root, "set"), other = new File(root, "other");
        File a = new File(set, "a.sfdr"), b = new File(set, "b.sfdr"), moved = new File(other, "b.sfdr");
        // mkdir returns false for a folder that already exists, so the isDirectory check lets the
        // assertion pass either way.
        assertTrue((set.isDirectory() || set.mkdir()) && (other.isDirectory() || other.mkdir()));
        activity.midiProject.setBpm(99f);
        assertTrue(activity.viewModel.saveProject(a, false));
        // a.sfdr holds 99 BPM and the live project is now 60, so only opening the file can bring
        // 99 back.
        activity.midiProject.setBpm(60f);

        drawer(R.id.nav_old_open_project);
        // row throws when the file is not listed, so this checks that "other" appears in the root
        // before the test enters "set".
        row(list(), other);
        open(set);

        fileMenu(a, R.id.rename);
        Dialog rename = dialog("rename_file_dialog_fragment");
        ((EditText) rename.findViewById(R.id.fileNameEditText)).setText("b.sfdr");
        rename.findViewById(R.id.renameButton).performClick();
        idle();
        assertTrue(b.exists() && !a.exists());

        fileMenu(b, R.id.move);
        Dialog move = dialog("rename_file_dialog_fragment");
        // The move dialog starts in the file's folder; going up reaches the root, where "other" is
        // picked as the destination.
        move.findViewById(R.id.directoryUpLayout).performClick();
        idle();
        row(move.findViewById(R.id.projectsRecyclerView), other).performClick();
        idle();
        move.findViewById(R.id.moveButton).performClick();
        idle();
        assertTrue(moved.exists() && !b.exists());

        // Going up on the projects screen returns it to the root, so "other" can be opened.
        fragment(ProjectsFragment.Companion.getTAG()).requireView().findViewById(R.id.directoryUpLayout).performClick();
        idle();
        open(other);
        open(moved);
        assertEquals(99f, activity.midiProject.getBpm(), 0f);
        assertEquals(moved.getPath(), activity.viewModel.getProjectUserFilePath());
        // Opening a file loads it, records its path and closes the projects screen.
        assertNull(fragment(ProjectsFragment.Companion.getTAG()));

        // after a new project, the save screen opens in the folder of the last loaded project
        activity.viewModel.createProject();
        drawer(R.id.nav_old_save_project);
        // The save screen's title shows the folder path it opened in.
        assertEquals(other.getPath(), ((TextView) fragment("save_project_fragment").requireView()
                .findViewById(R.id.directoryUpTitle)).getText().toString());
        // Closes the save screen so the projects screen can be opened again.
        activity.getSupportFragmentManager().popBackStack();
        idle();

        // the projects screen comes back to the folder last opened from
        drawer(R.id.nav_old_open_project);
        // fileMenu finds the row for moved, which only exists if the screen reopened in "other".
        fileMenu(moved, R.id.delete);
        // Deleting asks for confirmation in delete_file_dialog_fragment first.
        dialog("delete_file_dialog_fragment").findViewById(R.id.deleteButton).performClick();
        idle();
        assertFalse(moved.exists());
    }

    @Test
    public void catalogProjectsAreListedAndOpenOnlyWithPremium() {
        activity = startWithStoragePermission();
        // Kept so the test can show that the locked click changed nothing.
        float bpm = activity.midiProject.getBpm();
        drawer(R.id.nav_old_open_project);
        activity.toolbar.getMenu().performIdentifierAction(R.id.fragmentProjectsActionCatalog, 0);
        idle();
        // Catalog projects are read from catalog/projects under the app's external files dir.
        File catalog = new File(activity.getExternalFilesDir(null), "catalog/projects");
        File project = new File(catalog, "Bass track.sfdr");
        row(list(), new File(catalog, "Drums and chords.sfdr"));

        row(list(), project).performClick();
        idle();
        assertTrue(fragment("purchase_dialog_fragment") instanceof PurchaseDialogFragment);
        // Without premium, the click shows the purchase dialog and leaves the project as it was.
        assertEquals(bpm, activity.midiProject.getBpm(), 0f);
        ((DialogFragment) fragment("purchase_dialog_fragment")).dismiss();

        // as a purchase would
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).commit();
        row(list(), project).performClick();
        idle();
        MidiProject expected = MainActivityViewModelProjectUtils.INSTANCE.getProject(activity, project);
        assertEquals(expected.getTrackCount(), activity.midiProject.getTrackCount());
        assertEquals("Bass track.sfdr", activity.viewModel.getProjectUserFileName());
        // A catalog project gets a file name but no user file path.
        assertNull(activity.viewModel.getProjectUserFilePath());
    }

    private MainActivity startWithStoragePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return host.start();
    }

    /** A document the picker hands out: a content Uri whose streams reach this file. */
    private Uri pickerDocument(File file) {
        // Each test file gets its own Uri, under a test authority and named after the file.
        Uri uri = Uri.parse("content://documents.test/" + file.getName());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each call opens a new stream on the file, so a save and a later open reach the same
        // bytes; the IOException is wrapped because the supplier cannot throw checked exceptions.
        resolver.registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        return uri;
    }

    /** Answers the document picker the activity started, as the system picker would. */
    private void answerPicker(String action, Uri uri) {
        // Takes the request the activity started most recently for a result, and fails if it was
        // for another action.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Delivers RESULT_OK with the Uri as data, which is what the activity's result handling
        // reads.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private View header(int id) {
        return activity.navigationView.getHeaderView(0).findViewById(id);
    }

    private void drawer(int id) {
        // Runs the drawer item's handler as a tap would, then idles so the screen it opens is
        // attached.
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Dialog dialog(String tag) {
        // The tag must belong to a DialogFragment whose dialog exists; otherwise the cast or
        // requireDialog throws.
        return ((DialogFragment) fragment(tag)).requireDialog();
    }

    private RecyclerView list() {
        // The list of files and folders on the projects screen.
        return fragment(ProjectsFragment.Companion.getTAG()).requireView().findViewById(R.id.barsRecyclerView);
    }

    private void open(File file) {
        row(list(), file).performClick();
        idle();
    }

    /** The row that shows this file (rows carry their path as tag). */
    private View row(RecyclerView list, File file) {
        // Without a measure and layout pass the RecyclerView has no child views; a 1080x1920 pass
        // creates rows for the entries that fit in it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the row whose tag equals the file's path.
            if (file.getPath().equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        }
        throw new AssertionError("not listed: " + file);
    }

    /** The row's options button, then the item of the popup menu it shows. */
    private void fileMenu(File file, int itemId) {
        row(list(), file).findViewById(R.id.menuImageButton).performClick();
        idle();
        // The popup shows the row's menu as a ListView whose items are MenuItems, so each item's
        // id can be compared.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private void idle() {
        // Each step advances the host by 200 ms.
        host.idle(Duration.ofMillis(200));
    }
}
