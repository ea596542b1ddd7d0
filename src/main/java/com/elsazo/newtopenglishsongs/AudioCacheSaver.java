/*
 * Runs as a foreground IntentService and writes the registered map with writeTo, replying SAVED on
 * success, ERROR on any exception and CANCELLED when no map is registered under the name.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        // No map means nothing to save: no file is written or changed.
        if (cache == null) {
            send(reply("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.CANCELLED", intent));
            return;
        }

        try {
            cache.writeTo(this, filename);
            send(reply("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.SAVED", intent));
        } catch (Exception e) {
            send(reply("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.ERROR", intent));
        }
    }
}
