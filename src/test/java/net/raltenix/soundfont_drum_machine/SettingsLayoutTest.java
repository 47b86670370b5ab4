package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * The settings screen on a narrow phone, text measured as on a device (native graphics). No app
 * start here: the synth's native library loads in one Robolectric sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsLayoutTest {
    @Test
    @Config(qualifiers = "w320dp")
    public void dayNightLabelStaysReadableBesideItsSpinner() {
        // The themed wrapper lets theme attributes resolve when inflating without an activity.
        View settings = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(R.layout.fragment_settings, null);
        // Exact screen width and an unspecified height (spec 0), so only the width limits the
        // text.
        settings.measure(View.MeasureSpec.makeMeasureSpec(settings.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), 0);
        // Layout after measuring, so the label's line count is known.
        settings.layout(0, 0, settings.getMeasuredWidth(), settings.getMeasuredHeight());
        ArrayList<View> label = new ArrayList<>();
        settings.findViewsWithText(label, settings.getContext().getString(R.string.settings_day_night), View.FIND_VIEWS_WITH_TEXT);
        // The first view found with the label text must fit in two lines at 320 dp.
        assertTrue(((TextView) label.get(0)).getLineCount() <= 2);
    }
}
