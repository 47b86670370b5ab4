/*
 * Exercises the move, rename, create-directory and delete dialogs on real files in a JUnit
 * temporary folder. Each test clicks the dialog's views as a user would, then checks both the
 * listener's result and the disk. The show helper opens each dialog in a fresh activity and
 * flushes fragment transactions and the main looper, so the dialog's views exist before they are
 * looked up. Listeners report through one-element arrays because a lambda can only capture
 * effectively final locals, and a failed result is stored as null.
 */
package net.raltenix.files_dialogs;

import static org.junit.Assert.*;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FilesDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private <T extends DialogFragment> T show(T fragment) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // show only schedules the transaction, and until it runs getDialog() is still null.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void moveDialogEntersAFolderAndMovesTheFileThere() throws Exception {
        File file = tmp.newFile("beat.json");
        File dst = tmp.newFolder("dst");
        final String[] moved = new String[1];
        MoveFileDialogFragment dialog = MoveFileDialogFragment.Companion.newInstance(file.getPath());
        dialog.setListener((ok, path) -> moved[0] = ok ? path : null);
        show(dialog);
        RecyclerView list = dialog.getDialog().findViewById(R.id.projectsRecyclerView);
        // Robolectric lays out nothing on its own, so measuring and laying out the list gives it
        // child rows to click.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        // The folder holds beat.json and dst, yet only one row is listed, so the file being moved
        // is not offered as a target.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Clicking the folder row enters it, and the path label then shows that folder.
        assertEquals(dst.getPath(), ((android.widget.TextView) dialog.getDialog().findViewById(R.id.pathTextView)).getText().toString());
        dialog.getDialog().findViewById(R.id.moveButton).performClick();
        // The listener gets the new path, which is inside the chosen folder and keeps the file's
        // name.
        assertEquals(new File(dst, "beat.json").getPath(), moved[0]);
        assertFalse(file.exists());
    }

    @Test
    public void moveDialogMovesAFolderWithItsFilesButNotIntoItself() throws Exception {
        File kit = tmp.newFolder("kit");
        File dst = tmp.newFolder("dst");
        Files.write(new File(kit, "a.mid").toPath(), new byte[] {1, 2, 3});
        final String[] moved = new String[1];
        MoveFileDialogFragment dialog = MoveFileDialogFragment.Companion.newInstance(kit.getPath());
        dialog.setListener((ok, path) -> moved[0] = ok ? path : null);
        show(dialog);
        // Move starts disabled because the dialog opens where the folder cannot be moved. Going up
        // once reaches the temporary folder, whose first row is dst.
        assertFalse(dialog.getDialog().findViewById(R.id.moveButton).isEnabled());
        dialog.getDialog().findViewById(R.id.directoryUpLayout).performClick();
        RecyclerView list = dialog.getDialog().findViewById(R.id.projectsRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        list.getChildAt(0).performClick();
        dialog.getDialog().findViewById(R.id.moveButton).performClick();
        assertEquals(new File(dst, "kit").getPath(), moved[0]);
        // The three bytes written into kit now sit under dst/kit, so the contents move with the
        // folder, and the source no longer exists.
        assertEquals(3, new File(dst, "kit/a.mid").length());
        assertFalse(kit.exists());
    }

    @Test
    public void moveDialogListsNothingForAFolderItCannotList() throws Exception {
        File file = tmp.newFile("beat.json");
        MoveFileDialogFragment dialog = show(MoveFileDialogFragment.Companion.newInstance(file.getPath()));
        // Deleting the file and then the temporary folder leaves the dialog's folder missing.
        // onStart is then called again so the dialog reads the folder anew, and the list comes
        // back empty instead of failing.
        assertTrue(file.delete() && tmp.getRoot().delete());
        dialog.onStart();
        RecyclerView list = dialog.getDialog().findViewById(R.id.projectsRecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void renameDialogRefusesATakenNameAndRenames() throws Exception {
        File file = tmp.newFile("a.mid");
        tmp.newFile("b.mid");
        final String[] renamed = new String[1];
        RenameFileDialogFragment dialog = RenameFileDialogFragment.Companion.newInstance(file.getPath());
        dialog.setRenameListener((ok, path) -> renamed[0] = ok ? path : null);
        show(dialog);
        EditText name = dialog.getDialog().findViewById(R.id.fileNameEditText);
        name.setText("b.mid");
        // The name of an existing sibling disables Rename, and typing a free name enables it
        // again.
        assertFalse(dialog.getDialog().findViewById(R.id.renameButton).isEnabled());
        name.setText("c.mid");
        dialog.getDialog().findViewById(R.id.renameButton).performClick();
        // The new path keeps the original folder and takes only the typed name.
        assertEquals(new File(tmp.getRoot(), "c.mid").getPath(), renamed[0]);
    }

    @Test
    public void createAndDeleteDialogsChangeTheDisk() throws Exception {
        // The create dialog is given the folder to create in, and the typed name becomes a new
        // directory there.
        CreateDirectoryDialogFragment create = show(CreateDirectoryDialogFragment.Companion.newInstance(tmp.getRoot().getPath()));
        ((EditText) create.getDialog().findViewById(R.id.directoryNameEditText)).setText("kits");
        create.getDialog().findViewById(R.id.createButton).performClick();
        assertTrue(new File(tmp.getRoot(), "kits").isDirectory());

        File file = tmp.newFile("old.wav");
        Files.write(file.toPath(), new byte[]{1});
        DeleteFileDialogFragment delete = show(DeleteFileDialogFragment.Companion.newInstance(file.getPath()));
        // One click on Delete removes the file from disk.
        delete.getDialog().findViewById(R.id.deleteButton).performClick();
        assertFalse(file.exists());
    }
}
