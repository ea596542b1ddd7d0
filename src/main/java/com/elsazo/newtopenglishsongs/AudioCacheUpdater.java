/*
 * Runs as a foreground IntentService. setFilePath, setCached and setStatus each create the item
 * when missing, and writeTo then replaces the whole file with the map's items.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Intent;

/**
 * Action SET_DOWNLOADED: records a download in a cache file that is not the current one. In the
 * cache named AUDIO_CACHE_FILENAME (the registered map, else the file, else a new map) KEY is
 * marked cached at PATH with status DOWNLOADED, and that file is written.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.newtopenglishsongs.extra.KEY");
        String path = intent.getStringExtra("com.example.newtopenglishsongs.extra.PATH");

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // readFrom's result is ignored, so with no file the new map holds only this key, and
            // the file is written with it alone. This map is never registered and has no status
            // listener, so setStatus here tells no one.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.readFrom(this, filename);
            }

            cache.setFilePath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, filename);
            send(reply("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.SAVED", intent));
        } catch (Exception e) {
            send(reply("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.ERROR", intent));
        }
    }
}
