/*
 * Stands in for the Android system under Robolectric. bindCache creates the cache service and
 * registers its binder, so a bindService call reaches it. runUntil repeatedly takes the next
 * started-service intent and runs it through deliver, or idles the main looper, until a condition
 * holds or 30 s pass. deliver routes intents for the cache service to the one bound controller and
 * builds a fresh controller for any other service. bindCache must therefore run before cache
 * intents are delivered.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Android's part in Robolectric, for the start and the tests: it runs the services the app
 * starts and binds, and idles the main looper, as the device would.
 */
public final class Host {
    /**
     * Null until bindCache runs and replaced by each call; deliver routes to it only when it is
     * set.
     */
    static ServiceController<AudioCacheService> cache;

    /** Creates the cache service and hands its binder to whoever binds it. */
    public static AudioCacheService bindCache() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), cache.get().onBind(intent));
        return cache.get();
    }

    /** Delivers each started service and idles the main looper until done holds. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline 30000 ms away; the loop fails with AssertionError once it has
        // passed.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 30 s");
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                deliver(next);
            } else {
                // Idling runs posted main-thread work such as local broadcasts, and the 5 ms sleep
                // lets worker threads make progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    /** Runs a service on the intent; an IntentService runs to its end, then is destroyed. */
    public static ServiceController<? extends Service> deliver(Intent intent) throws InterruptedException {
        String name = intent.getComponent().getClassName();
        if (cache != null && name.equals(AudioCacheService.class.getName())) {
            // Robolectric records a bind (an intent with no action) as a start; a bind starts nothing
            return (intent.getAction() == null) ? cache : cache.withIntent(intent).startCommand(0, 1);
        }
        ServiceController<? extends Service> service;
        try {
            // Other services are built anew from the intent's class name, so each delivery gets
            // its own instance.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service.create().startCommand(0, 1);
        if (service.get() instanceof IntentService) {
            // Polls every 2 ms until the IntentService stops itself after its worker has handled
            // the intent; only then is it destroyed.
            while (!shadowOf(service.get()).isStoppedBySelf()) {
                Thread.sleep(2);
            }
            service.destroy();
        }
        return service;
    }
}
