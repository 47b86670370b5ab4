/*
 * Robolectric tests for the screens around the sequencer. Settings are changed on their screen and
 * then read back at the next start through Application.onCreate, SplashActivity and a new
 * MainActivity. Other tests cover night-mode switches, help, privacy and app-settings links, clock
 * events reaching the info panel, premium-locked jobs with a store that sells nothing, the debug
 * screens, and the start-button tutorial. drawer and menu invoke an item and then idle for 300 ms.
 * shown asserts that a tagged fragment is visible, prefs reads a stored value as text, and views
 * walks a view tree breadth first.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import net.raltenix.soundfont_drum_machine.fragments.debug.DebugUiElementsFragment;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** Settings, night mode, help and info, purchase, debug, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    /**
     * Final because every test uses one host; the activity is fetched fresh from host.main each
     * time, since recreate or restart replace it.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    private MainActivity activity() {
        return host.main.get();
    }

    private void drawer(int itemId) {
        activity().navigationView.getMenu().performIdentifierAction(itemId, 0);
        host.idle(Duration.ofMillis(300));
    }

    private void menu(int itemId) {
        activity().toolbar.getMenu().performIdentifierAction(itemId, 0);
        host.idle(Duration.ofMillis(300));
    }

    private Fragment shown(String tag) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment must exist and be visible; a null fragment fails here, not later.
        assertTrue(tag + " not shown", fragment != null && fragment.isVisible());
        return fragment;
    }

    private String prefs(int key) {
        // Values are compared as text, so an int, a float or a boolean all read back as their
        // string form, and a missing key as "null".
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity()).getAll().get(activity().getString(key)));
    }

    @Test
    public void settingsAreSavedAppliedAndReadAtNextStart() {
        host.start();
        drawer(R.id.nav_settings);
        View settings = shown(SettingsFragment.Companion.getTAG()).requireView();

        ((Spinner) settings.findViewById(R.id.lockScreenOrientationSpinner)).setSelection(1);
        ((SeekBar) settings.findViewById(R.id.synthGainSeekBar)).setProgress(25);
        // Each layout click flips its setting; these start unset and read back "true" after one
        // click.
        settings.findViewById(R.id.quitConfirmLayout).performClick();
        settings.findViewById(R.id.startLongPressStartTempoLayout).performClick();
        settings.findViewById(R.id.showSequenceSpinnerInToolbarLayout).performClick();
        // Idles so the writes and the activity's reactions settle before the checks.
        host.idle(Duration.ofMillis(300));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity().getRequestedOrientation());
        assertEquals("1", prefs(R.string.prefs_lock_screen_orientation_int));
        assertEquals("0.5", prefs(R.string.prefs_synth_gain));
        assertEquals("true", prefs(R.string.prefs_quit_confirm_enable));
        assertEquals("true", prefs(R.string.prefs_show_edit_sequence_spinner_in_toolbar));
        // the start button now starts with a count-in on a long press
        assertTrue(activity().findViewById(R.id.toolbarStartImageButton).hasOnLongClickListeners());

        ((Spinner) settings.findViewById(R.id.dayNightSpinner)).setSelection(0);
        host.idle(Duration.ofMillis(500));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // the next start: the application applies the night mode, the splash the orientation and
        // (no notification bar chosen) the fullscreen window
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        // With the notification bar not chosen, the splash window gets the fullscreen flag.
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // and the main screen the orientation
        host.main.pause().stop().destroy();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.start().getRequestedOrientation());
    }

    @Test
    public void splashKeepsNotificationBarAndFreeOrientationWhenChosen() {
        // commit writes synchronously, so the splash created next reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_show_notification_bar), true)
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.prefs_lock_screen_orientation_int), 0)
                .commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, splash.getRequestedOrientation());
        // With the bar shown, the fullscreen flag stays clear, and orientation 0 leaves it
        // unspecified.
        assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void nightModeSwitchesFromTheSequencerAndDebugMenus() {
        host.start();
        // nothing saved: the application started in night mode
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The sequencer's action flips night mode, stores the mode's int as text and changes the
        // activity's configuration.
        menu(R.id.fragmentSequencerActionSwitchNightMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(String.valueOf(AppCompatDelegate.MODE_NIGHT_NO), prefs(R.string.prefs_mode_night));
        assertEquals(Configuration.UI_MODE_NIGHT_NO, activity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        drawer(R.id.nav_debugUiElements);
        shown(DebugUiElementsFragment.Companion.getTAG());
        // The debug screen's own action flips it back to YES.
        menu(R.id.fragmentDebugUiElementsActionSwitchNightMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(String.valueOf(AppCompatDelegate.MODE_NIGHT_YES), prefs(R.string.prefs_mode_night));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void helpPrivacyPolicyAndAppSettingsOpenFromTheDrawer() throws Exception {
        host.start();
        drawer(R.id.nav_help_about);
        View help = shown(HelpAboutFragment.TAG).requireView();
        // LinkMovementMethod makes the links in these texts tappable.
        assertTrue(((TextView) help.findViewById(R.id.aboutText)).getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((TextView) help.findViewById(R.id.soundFontsTextView)).getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(activity().getString(R.string.help_about), ((TextView) activity().findViewById(R.id.toolbarTitle)).getText().toString());

        drawer(R.id.nav_privacy_policy);
        WebView webView = shown(PrivacyPolicyFragment.TAG).requireView().findViewById(R.id.webView);
        // The privacy policy page is the raw HTML resource loaded as data with the text/html mime
        // type.
        String html = new String(activity().getResources().openRawResource(R.raw.privacy_policy).readAllBytes());
        assertEquals(html, shadowOf(webView).getLastLoadData().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);

        drawer(R.id.nav_app_settings);
        // The app-settings item opens the system details screen for this package.
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity().getPackageName(), intent.getDataString());
    }

    /** The clock's events that MainActivity hands to the info panel arrive while it is shown. */
    @Test
    public void infoPanelGetsTheClockEventsWhilePlaying() throws Exception {
        MainActivity activity = host.start();
        shown(InfoFragment.TAG);
        // Reads the activity's private listener and the view model's forward field; identity shows
        // the activity registered its own listener.
        Field field = MainActivity.class.getDeclaredField("midiClockListener");
        field.setAccessible(true);
        Object forward = field.get(activity);
        Field registered = MainActivityViewModel.class.getDeclaredField("midiClockServiceListenerForward");
        registered.setAccessible(true);
        assertTrue(forward == registered.get(activity.viewModel));
        // A concurrent key set, so names can be added from whatever thread the clock calls on.
        Set<String> events = ConcurrentHashMap.newKeySet();
        // The proxy records each called method's name, then passes the call on to the original
        // listener, so the panel still gets every event.
        activity.viewModel.setMidiClockServiceListenerForward((MainActivityViewModel.OnMidiClockListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MainActivityViewModel.OnMidiClockListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    return method.invoke(forward, args);
                }));

        activity.findViewById(R.id.toolbarStartImageButton).performClick();
        // Two seconds of playing gives the clock time to send beats, divisions and clocks before
        // stop.
        host.idle(Duration.ofSeconds(2));
        activity.findViewById(R.id.toolbarStopImageButton).performClick();
        host.idle(Duration.ofMillis(300));

        for (String event : new String[]{"onStartPlaying", "onBeat", "onDivision", "onClock", "onStopPlaying"})
            assertTrue(event + " not received: " + events, events.contains(event));
        shown(InfoFragment.TAG);
    }

    @Test
    public void lockedJobsOpenPurchaseDialogAndUnpaidStoreUnlocksNothing() {
        host.start();
        // Each old export item is locked without premium and shows the purchase dialog with the
        // export message.
        for (int item : new int[]{R.id.nav_old_export_wav, R.id.nav_old_export_ogg, R.id.nav_old_export_midi}) {
            drawer(item);
            DialogFragment purchase = (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG);
            assertNotNull(purchase);
            assertTrue(purchase.getDialog().isShowing());
            assertEquals(activity().getString(R.string.premium_message_export),
                    ((TextView) purchase.getDialog().findViewById(R.id.purchaseInfoTextView)).getText().toString());
            // With no paid store, pressing purchase just removes the dialog.
            purchase.getDialog().findViewById(R.id.purchaseButton).performClick();
            host.idle(Duration.ofMillis(500));
            assertNull(activity().getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG));
        }
        // a catalog project (storage permission granted, as asked)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object project = activity().midiProject;
        drawer(R.id.nav_old_open_project);
        menu(R.id.fragmentProjectsActionCatalog);
        ViewGroup list = shown(ProjectsFragment.Companion.getTAG()).requireView().findViewById(R.id.barsRecyclerView);
        // Picks the first row tagged with the path of an existing file, i.e. a project rather than
        // a folder.
        for (View item : views(list))
            if (item.getTag() instanceof String && new java.io.File((String) item.getTag()).isFile()) {
                item.performClick();
                break;
            }
        host.idle(Duration.ofMillis(300));
        DialogFragment purchase = (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG);
        assertEquals(activity().getString(R.string.premium_message_catalog),
                ((TextView) purchase.getDialog().findViewById(R.id.purchaseInfoTextView)).getText().toString());
        // The close button of the catalog dialog uses the colorOnSurface color.
        assertEquals(activity().getColor(R.color.colorOnSurface), ((TextView) purchase.getDialog().findViewById(R.id.purchaseInfoCloseButton)).getCurrentTextColor());
        purchase.getDialog().findViewById(R.id.purchaseInfoCloseButton).performClick();
        host.idle(Duration.ofMillis(300));
        assertNull(activity().getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG));
        // Closing the dialog leaves the same project instance loaded.
        assertTrue(project == activity().midiProject);

        // the drawer's own purchase button asks the store too
        View drawerPurchase = activity().navigationView.getHeaderView(0).findViewById(R.id.purchaseButton);
        drawerPurchase.performClick();
        host.idle(Duration.ofMillis(500));

        // The store returned no products, premium stays off, the drawer still offers purchase, and
        // no export screen opened.
        assertTrue(activity().inAppBillingProducts.isEmpty());
        assertFalse(MainActivityInAppUtils.INSTANCE.premium(activity()));
        assertEquals(View.VISIBLE, drawerPurchase.getVisibility());
        assertNull(activity().getSupportFragmentManager().findFragmentByTag("export_midi_fragment"));
    }

    @Test
    public void debugScreensShowTheirElements() {
        host.start();
        // Both debug items open the fragment under the same tag, and back closes it before the
        // next item.
        for (int item : new int[]{R.id.nav_debug, R.id.nav_debugUiElements}) {
            drawer(item);
            View debug = shown(DebugUiElementsFragment.Companion.getTAG()).requireView();
            assertTrue(debug.findViewById(R.id.buttonPressed).isPressed());
            assertTrue(debug.findViewById(R.id.imageButtonLinkAccentSelected).isSelected());
            assertTrue(debug.findViewById(R.id.toolbarActionButtonSelected).isSelected());
            View seekbars = debug.findViewById(R.id.seekbarsLayout);
            int visibility = seekbars.getVisibility();
            debug.findViewById(R.id.seekbarsTitle).performClick();
            // Clicking the title toggles the seekbars section, whichever state it started in.
            assertEquals(visibility == View.GONE ? View.VISIBLE : View.GONE, seekbars.getVisibility());
            activity().onBackPressed();
            host.idle(Duration.ofMillis(200));
        }
    }

    @Test
    public void startButtonTutorialShowsOnceThenNotAgain() {
        host.start();
        String text = activity().getString(R.string.start_description);
        MaterialShowcaseView showcase = showcase(text);
        assertNotNull("start button tutorial not shown", showcase);
        // Dismisses the tutorial through its "got it" button.
        for (View view : views(showcase))
            if (view instanceof Button && activity().getString(R.string.got_it).contentEquals(((Button) view).getText()))
                view.performClick();
        assertNull(showcase(text));

        // Recreating the activity after the tutorial was dismissed must not show it again.
        host.main.recreate();
        host.idle(Duration.ofMillis(300));
        assertNull("start button tutorial shown again", showcase(text));

        // the settings' reset shows it again at the next start
        drawer(R.id.nav_settings);
        // The reset in settings brings the tutorial back at the next recreate.
        shown(SettingsFragment.Companion.getTAG()).requireView().findViewById(R.id.resetShowCaseLayout).performClick();
        host.main.recreate();
        host.idle(Duration.ofMillis(300));
        assertNotNull(showcase(text));
    }

    private MaterialShowcaseView showcase(String text) {
        // Returns the showcase in the decor view that holds a TextView with this text, or null
        // when there is none.
        for (View view : views(activity().getWindow().getDecorView()))
            if (view instanceof MaterialShowcaseView)
                for (View child : views(view))
                    if (child instanceof TextView && text.contentEquals(((TextView) child).getText()))
                        return (MaterialShowcaseView) view;
        return null;
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>(Collections.singletonList(root));
        // The list grows while it is walked, so each group's children are visited after the views
        // before them: root first, then breadth first.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++)
                    all.add(((ViewGroup) all.get(i)).getChildAt(c));
        return all;
    }
}
