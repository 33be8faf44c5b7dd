/*
 * Records local broadcasts through one receiver registered for the given actions. Delivers service
 * intents by draining Robolectric's started-service queue into onStartCommand on one cached
 * instance per class. The constructor creates AudioCacheService and registers its binder, so
 * bindService calls from the app reach that same instance. runUntil and await advance the main
 * looper and the service queue together and fail after 20 seconds, listing the actions recorded so
 * far.
 */
package com.pridania.ramadhan_playstore1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the part of Android that Robolectric leaves out: it runs the services that the
 * app starts, one instance a class with each intent through onStartCommand, hands out
 * AudioCacheService's binder, and records the app's local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the main looper as broadcasts arrive; tests clear it before acting so await and
     * last see only new ones.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented per delivered intent, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    Host(String... actions) {
        // Each test is a new process on Android; the support library's broadcast manager is a
        // static that Robolectric does not reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name, so one instance per class lives until destroy removes it; create()
        // runs onCreate once when it is built.
        return (T) services.computeIfAbsent(type.getName(),
            name -> Robolectric.buildService(type).create().get());
    }

    /**
     * Android ends a service that stopped itself; its worker's queue goes with it.
     */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Robolectric lists a bound service's intent among the started ones; binding is handled in
     * the constructor, so the cache service's intent without an action is passed over.
     */
    void start(Intent intent) {
        if (intent.getAction() == null
            && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            return;
        }
        try {
            Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // An intent naming a class the test cannot load fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers the started services' intents and runs the main looper until the condition
     * holds; the services' worker threads run meanwhile.
     */
    void runUntil(BooleanSupplier condition) {
        // 20 second limit from the first call; the timeout message lists the broadcast actions
        // seen so far.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // A delivered intent may start further services or post work, so the looper is idled
            // after each one and the queue drained until empty.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            try {
                // The short sleep lets the services' worker threads progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs until a broadcast whose action ends with the suffix has come, and returns the last.
     */
    Intent await(String suffix) {
        runUntil(() -> last(suffix) != null);
        return last(suffix);
    }

    Intent last(String suffix) {
        // Scans from the newest, so a repeated action returns its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(suffix)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the part from the component name on:
            // com.pridania.ramadhan_playstore1.AudioCache.broadcast.DOWNLOADED becomes
            // AudioCache.broadcast.DOWNLOADED.
            actions.add(intent.getAction().replaceAll(".*\\.(\\w+\\.broadcast\\.)", "$1"));
        }
        return actions;
    }
}
