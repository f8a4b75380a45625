/*
 * Plays the system's part for Robolectric tests and for a manual run. launch prepares media
 * durations, mounted storage and binding to AudioService, then starts an activity. run alternates
 * between idling the main looper and running services the app started, until none are left. Plain
 * services are kept one per class, in a map tied to the current test application, so later starts
 * and binds reach the same instance. IntentServices are built, handled and destroyed for each
 * start. until repeats run with short sleeps so that work on other threads can finish.
 */
package com.privano.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app in Robolectric as a phone would: {@code mvn test -Dtest=Start [-Dscreen=Audio60990]}.
 * It opens the launcher (or the named screen), does the system's part, prints the texts on screen and
 * writes a screenshot to target/screen.png. Tests use its static methods for the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void startApp() throws Exception {
        Stations.start();
        // Without -Dscreen this opens Launcher. Any other value must name an Activity in
        // com.privano.audio, or Class.forName throws.
        String screen = System.getProperty("screen", "Launcher");
        Activity activity = launch(Class.forName("com.privano.audio." + screen).asSubclass(Activity.class));
        run();
        print(activity.getWindow().getDecorView());
        screenshot(activity, "target/screen.png");
    }

    /** The length the media player gives every source, as the bundled one-second tones have. */
    static final int DURATION_MILLIS = 1000;

    /**
     * Starts an activity through create, start and resume, as the system would: the media player knows
     * each source's duration, external storage is mounted, and binding to AudioService hands out the running service.
     */
    static <T extends Activity> T launch(Class<T> activityClass) {
        // Without a mounted state, Robolectric reports external storage as unavailable to the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports DURATION_MILLIS as its length, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        // The binder comes from the shared AudioService instance, created now if needed. An
        // activity that binds and a later startService therefore reach the same service object,
        // and it must exist before setup runs onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        // setup runs create, start, postCreate, resume and makes the window visible.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    /**
     * Static, so it outlives a single call; services() empties it when a new test application
     * appears.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Never reset, so each startCommand gets a higher id than the one before.
     */
    private static int startId;
    private static Application servicesApplication;

    /** The running services of this test's application: each test has a new one, and no services yet. */
    private static Map<Class<?>, ServiceController<? extends Service>> services() {
        // A reference comparison: a new Application means a new test, so the map is cleared.
        // Services of the earlier test are dropped without being destroyed.
        if (servicesApplication != RuntimeEnvironment.getApplication()) {
            servicesApplication = RuntimeEnvironment.getApplication();
            SERVICES.clear();
        }
        return SERVICES;
    }

    /** Does the system's part until nothing is left: runs the main looper and the services the app started. */
    static void run() {
        idle();
        // Each started service runs, then the looper idles so that its posted work, and any
        // services it starts in turn, are picked up. The loop ends only when no started service is
        // queued.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            startService(intent);
        }
    }

    /** Does the system's part, also for work on other threads, until the condition holds (10 s at most). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked after every run. Sleeping 10 ms between rounds gives background
        // threads time to post their results. After 10 s false is returned without a final check.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Runs a started service's command: an IntentService handles it and ends, a Service keeps running. */
    static void startService(Intent intent) {
        Class<? extends Service> type;
        try {
            // The intent must name its component; an implicit intent makes getComponent() null and
            // this line throws NullPointerException.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService lives for one start only: it is created, handles this intent and is
            // destroyed.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            // A plain service is created on its first start and kept. Each start calls
            // onStartCommand with flags 0 and the next start id.
            services().computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The running instance of a service, created as the system would on its first use. */
    static <T extends Service> T service(Class<T> type) {
        // Creates the service without a start command when nothing has started it yet. It is the
        // same instance later startService calls use.
        return type.cast(services().computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get());
    }

    /** Runs what is queued on the main looper. */
    static void idle() {
        // Runs tasks due at the looper's current time; tasks posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the text of every shown TextView. */
    static void print(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with text is printed, buttons included; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, in child order, so texts come out in the order of the view tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap and writes it as PNG to path, relative to the
     * working directory. Each side is at least 1 pixel because createBitmap rejects a zero width
     * or height, which an unmeasured view would give.
     */
    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
