/*
 * Runs on an IntentService thread, not in the foreground, and fills the map from the file with
 * readFrom, so items already in a registered map win over those in the file.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Intent;

/**
 * Reads the app's private file named FILENAME into the map registered under that name, or else
 * into a new map that it registers. Replies carry FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // No map is registered under this name: a new one with the default capacity and no removal
        // listener is filled and, only on success, registered.
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        }

        try {
            if (cache.readFrom(this, filename)) {
                AudioCacheService.registerCache(filename, cache);
                send(reply("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.LOADED", intent));
            } else {
                send(reply("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent));
            }
        } catch (Exception e) {
            send(reply("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.ERROR", intent));
        }
    }
}
