package clar.hindimusic.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the app under Robolectric, as a device would: it creates the services
 * that the app binds, and runs every service start that the app asks for.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Start ids keep rising across all runs, as on a device.
     */
    private int startId;
    private ActivityController<Audio528079> controller;

    /** Registers the services that the activity binds, then starts the activity. */
    ActivityController<Audio528079> launch() {
        // AudioCacheService is bound with a plain intent; every other bind goes to AudioService
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // Both services are created before the activity binds, so binds and tests share the
        // instance kept in running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // setup() runs create, start, resume and visible. settle then runs what those steps
        // started.
        controller = Robolectric.buildActivity(Audio528079.class).setup();
        settle();
        return controller;
    }

    /**
     * Destroys the activity and the services, as leaving the app would: the activity's receivers stay
     * registered with the LocalBroadcastManager, a static that outlives the test, until it stops.
     */
    void finish() {
        if (controller != null) {
            // Destroying the activity unregisters its broadcast receivers.
            controller.close();
        }
        for (Service service : running.values()) {
            // Only the services built through service(). The IntentServices from run() have
            // already stopped themselves or timed out.
            service.onDestroy();
        }
        // Runs whatever the destroys posted to the main looper.
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        T service = (T) running.get(cls);
        if (service == null) {
            // Built once per class and reused afterwards, like the single instance of a service on
            // a device.
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return service;
    }

    /** Runs the started services until the app asks for no more, delivering their broadcasts. */
    void settle() {
        idle();
        Intent intent;
        // Each run may start further services, so this loops until none are queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric also queues the intent of each bind here; the cache's plain bind starts nothing
            if (!intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                run(intent);
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            // The intent needs an explicit component. An implicit one throws NullPointerException
            // here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // A fresh instance for each start, since onHandleIntent runs on its own worker
                // thread.
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get();
                // the IntentService works on its own thread and stops itself when done
                long deadline = System.currentTimeMillis() + 10000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            }
            else {
                service(cls).onStartCommand(intent, 0, ++startId);
            }
        }
        catch (ClassNotFoundException | InterruptedException e) {
            // Wrapped unchecked, so settle and its callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
