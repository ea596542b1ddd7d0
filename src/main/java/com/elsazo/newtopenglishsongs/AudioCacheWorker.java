/*
 * IntentService runs onHandleIntent for each start on one worker thread, in order. Subclasses read
 * their extras, do their work and answer with send(reply(...)), so every reply names the request
 * it answers.
 */
package com.elsazo.newtopenglishsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services AudioCacheService starts: each works off the main thread, one request
 * after another, and replies through LocalBroadcastManager with the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    // Kept apart from AudioCacheService's R.id.audio_download_notification, so a worker that
    // stops does not take the download notification with it.
    private static final int WORKER_NOTIFICATION_ID = 1;

    private final boolean foreground;

    /**
     * foreground: the worker is started with ContextCompat.startForegroundService and so must
     * call startForeground.
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (foreground) {
            // Done in onCreate, so it happens once per service instance, before its first request
            // is handled.
            startForeground(WORKER_NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory("service")
                    .build());
        }
    }

    /**
     * A reply broadcast for action that carries the request's extras.
     */
    final Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since an intent matches only filters
        // holding all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a reply also carries extras this worker never reads.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
