/*
 * Stands in for Android under Robolectric. The constructor resets LocalBroadcastManager, registers
 * a recorder for the service's broadcasts and creates AudioCacheService. start hands it intents,
 * and run and runUntil alternate between idling the main looper and running each recorded worker
 * start to completion. last and count query what was recorded.
 */
package com.elsazo.newtopenglishsongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric, for the tests and AudioCacheStart: creates
 * AudioCacheService, runs each service that the code asks Android to start (the intents the
 * shadow application records) until its work is done, delivers local broadcasts on the main
 * looper and records those of the service ("com.example.newtopenglishsongs.AudioCache.broadcast.").
 */
final class AndroidHost {
    static final String BROADCAST = "com.example.newtopenglishsongs.AudioCache.broadcast.";
    static final String EXTRA = "com.example.newtopenglishsongs.extra.";

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered, in delivery order; last and count
     * read it.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Gives each start its own increasing id, as Android would.
     */
    private int startId;

    AndroidHost() {
        // Robolectric gives each test a new application but keeps this singleton, with the
        // receivers of earlier tests' services; each test is a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED",
                "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        // Needed because replies carry CATEGORY_DEFAULT and match only filters listing it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Hands the service an intent as startService would.
     */
    void start(String action, String... extras) {
        Intent intent = new Intent("com.example.newtopenglishsongs.AudioCache.action." + action);
        // Extras come as name, value pairs, all strings: start("SAVE_CACHE", "FILENAME", "f") puts
        // EXTRA + "FILENAME" = "f"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // startCommand runs onStartCommand at once on this thread; workers it starts are only
        // recorded until run.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the started services and delivers broadcasts until none is left.
     */
    void run() {
        runUntil(() -> shadowOf(application).peekNextStartedService() == null);
    }

    /**
     * Delivers broadcasts and runs started services until done holds (work on other threads,
     * such as FileDeleteTask, is waited for).
     */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers pending broadcasts and posted results, such as onPostExecute,
            // before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }

            // getNextStartedService also removes the intent, so each recorded start runs once.
            Intent next = shadowOf(application).getNextStartedService();
            if (next != null) {
                runService(next);
            } else {
                // The deadline is checked only while nothing is left to run, so a long queue of
                // starts never times out on its own.
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                try {
                    // Gives background threads time before the next idle.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            // Each worker is a new instance, so its own start id 1 is enough.
            ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // The worker's own thread has done the request once its looper is idle.
            shadowOf((Looper)ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
            // destroy quits the worker's looper, as Android does after the last request.
            worker.destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The last recorded broadcast AudioCache.broadcast.name, or null.
     */
    Intent last(String name) {
        // Searches from the end, so the newest match wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    int count(String name) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
