package net.raltenix.soundfont_drum_machine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import net.raltenix.android_midi_clock_service.AndroidMidiClockService;
import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midiconnector.MidiConnectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start under Robolectric: the system would create the bound services and
 * start the activity that SplashActivity asks for; Robolectric does neither by itself.
 */
final class AppHost {
    /**
     * Kept so stop() can unbind and destroy every service this host created.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    ActivityController<SplashActivity> splash;
    ActivityController<MainActivity> main;

    /** Makes bindService reach the app's own services, as the system does. */
    AppHost() {
        // A new process has no ViewModel factory and no open activities yet: lifecycle's shared
        // factory would still hold an earlier test's Application (files folder, preferences) in
        // this sandbox, and AppCompat's list the activities earlier tests left alive.
        try {
            // Clears library statics by their private field names. If a library renames them,
            // construction fails with IllegalStateException.
            java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The three services the app binds to. Each binder is registered before any activity
        // starts.
        provide(AndroidMidiClockService.class);
        provide(FluidSynthService.class);
        provide(MidiConnectorService.class);
    }

    private void provide(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before onBind, in the order the system uses.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.add(controller);
        Intent intent = new Intent(app, type);
        // Every bindService for this component gets this one binder. onBind is called once, so all
        // clients share it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), controller.get().onBind(intent));
    }

    /** Launches the launcher activity, lets its fade end and opens the activity it starts. */
    MainActivity start() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time lets the splash fade end and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Fails loudly rather than letting tests run against the wrong screen.
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new IllegalStateException("SplashActivity did not start MainActivity");
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Half a second of real time for MainActivity's start-up work.
        idle(Duration.ofMillis(500));
        return main.get();
    }

    /** Runs the main thread for a while, leaving time to the synth's own threads. */
    void idle(Duration duration) {
        // Advances the looper 50 ms, then sleeps 20 ms of real time, and repeats. The do-while
        // runs at least once, even for a zero duration.
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Restores the interrupt flag rather than dropping it.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        } while (System.currentTimeMillis() < end);
    }

    void stop() {
        // The activity goes first, so its clients are gone before each service is unbound and
        // destroyed.
        if (main != null) main.pause().stop().destroy();
        // the last client gone, the system unbinds each service (the clock stops) and destroys it
        for (ServiceController<? extends Service> service : services) service.unbind().destroy();
    }
}
