/*
 * Drives the perform screen under Robolectric: it opens the screen through the navigation drawer
 * menu, gathers every pad button row by row into one list, and presses them with touch events
 * while checking the view model's playing state. The button list is indexed by the project's
 * sequence count: pads come first, then Fill A, Fill B and Stop. Timed idles of the host let the
 * clock advance between presses, so the test's assertions follow the order of steps.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.midi_project.MidiProject;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The perform screen from the drawer: sequence pads, Fill A/B, Stop. */
@RunWith(RobolectricTestRunner.class)
public class PerformJobsTest {
    /**
     * Started by each test through host.start(); stop() shuts it down after the test.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * A press is an ACTION_DOWN then an ACTION_UP at (1, 1) inside the button, passed to
     * GridJobsTest.touch rather than performClick.
     */
    private static void press(View button) {
        GridJobsTest.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        GridJobsTest.touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void padsQueueSequencesFillsToggleAndStopStops() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        MainActivityViewModel viewModel = activity.viewModel;
        // Fill controls are switched on before the screen opens; the count check below expects the
        // two fill buttons to be there.
        project.showFillControls(true);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_perform, 0);
        host.idle(Duration.ofMillis(500));
        // The pads sit in rows inside sequencesLayout; the nested loop flattens them row by row,
        // so list order is screen order.
        ViewGroup rows = activity.getSupportFragmentManager().findFragmentByTag("perform_fragment").getView().findViewById(R.id.sequencesLayout);
        List<View> buttons = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) rows.getChildAt(r)).getChildCount(); c++) buttons.add(((ViewGroup) rows.getChildAt(r)).getChildAt(c));
        // For example, with 4 sequences there are 7 buttons: 0-3 are pads, 4 is Fill A, 5 is Fill
        // B and 6 is Stop.
        int sequences = project.getSequenceCount();
        assertEquals(sequences + 3, buttons.size());

        // the first pad starts its sequence; a second one, while playing, is queued next
        press(buttons.get(0));
        host.idle(Duration.ofMillis(300));
        assertTrue(viewModel.clockIsRunning());
        assertEquals(MainActivityViewModel.Companion.getPLAYING_TYPE_SEQUENCE(), viewModel.getPlayingType());
        assertEquals(0, viewModel.getPlayingSequenceIndex());
        press(buttons.get(1));
        assertEquals(1, viewModel.getNextPlayingSequenceIndex());
        // ...and takes over at the end of the playing one
        for (int i = 0; i < 200 && viewModel.getPlayingSequenceIndex() != 1; i++) host.idle(Duration.ofMillis(50));
        assertEquals(1, viewModel.getPlayingSequenceIndex());
        // -1 means no sequence is queued any more.
        assertEquals(-1, viewModel.getNextPlayingSequenceIndex());

        // Fill A and Fill B toggle the fill to play, each replacing the other
        press(buttons.get(sequences));
        assertEquals(MidiProject.FILL_MODE_BREAK, viewModel.getPlayingFillMode());
        press(buttons.get(sequences + 1));
        assertEquals(MidiProject.FILL_MODE_END, viewModel.getPlayingFillMode());
        // Pressing the active fill's button again clears it.
        press(buttons.get(sequences + 1));
        assertEquals(MidiProject.FILL_MODE_NONE, viewModel.getPlayingFillMode());

        // Index sequences + 2 is the Stop button.
        press(buttons.get(sequences + 2));
        host.idle(Duration.ofMillis(300));
        assertFalse(viewModel.clockIsRunning());
    }
}
