package net.raltenix.soundfont_drum_machine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README "Start"), not a test: surefire's default patterns leave this class out
 * of `mvn test`; `mvn -B test -Dtest=AppStart` runs it. It starts the launcher activity as a user
 * would, waits for MainActivity, prints each visible view (class, id, text) and writes a PNG of the
 * window to -Dapp.start.png (default target/app-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        View decor = activity.getWindow().getDecorView();

        System.out.println("== " + activity.getClass().getName() + " ==");
        print(decor, 0);

        // The default is relative to the working directory and is made absolute for the printed
        // message. mkdirs creates the folder if needed.
        File png = new File(System.getProperty("app.start.png", "target/app-start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        // Drawing into a real bitmap relies on the class's NATIVE graphics mode. createBitmap
        // throws if the window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; Android ignores the quality value for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window (" + decor.getWidth() + "x" + decor.getHeight() + ") written to " + png);
        host.stop();
    }

    private static void print(View view, int depth) {
        // Hidden views are skipped along with their whole subtree.
        if (!view.isShown()) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids that are not resource entries, such as generated ones, throw here and are
                // printed as numbers instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed one level deeper, which indents them by two more spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}
