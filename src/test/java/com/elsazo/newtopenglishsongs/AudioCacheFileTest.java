/*
 * Checks that the cache file outlives a process. saved builds and writes a file in one
 * AndroidHost, and each test then opens a fresh host, which runs the loaders and savers the
 * service starts and reads the broadcasts they cause. The URLs are never fetched.
 */
package com.elsazo.newtopenglishsongs;

import static com.elsazo.newtopenglishsongs.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {
    private static final String URL_A = "http://127.0.0.1:1/songs/a.mp3";
    private static final String URL_B = "http://127.0.0.1:1/songs/b.mp3";

    /**
     * Saves a cache file holding url, as an earlier process would have.
     */
    private static AndroidHost saved(String filename, String url) {
        AndroidHost host = new AndroidHost();
        // run lets whatever switchCache started finish before items are set.
        host.service.switchCache(filename, false);
        host.run();
        host.service.download(url, false, false, null);
        // Drops any service start that download recorded, so run never reaches the network.
        shadowOf(host.application).clearStartedServices();
        host.service.setCacheFlag(url, true);
        host.service.updateItemStatus(url, CacheItem.Status.DOWNLOADED);
        // Two cue points, READY by default; setting index 1 to ERROR gives [READY, ERROR], which
        // is checked after reopening.
        host.service.setItemSize(url, 2);
        host.service.setItemStatusAt(url, 1, CacheItem.Status.ERROR);
        host.start("SAVE_CACHE", "FILENAME", filename);
        host.run();
        // With null registered under the name, the next host finds no map and has to read the
        // file, as a new process would.
        AudioCacheService.registerCache(filename, null);
        return host;
    }

    @Test
    public void saveWritesTheFileOnlyIfChanged() {
        AndroidHost host = saved("saved", URL_A);
        assertTrue(host.application.getFileStreamPath("saved").exists());
        assertEquals("saved", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Sent straight to the service with nothing changed since the save, so no saver should be
        // started.
        host.controller.withIntent(new Intent("com.example.newtopenglishsongs.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 9);
        assertNull(shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void aSavedFileOpensInANewService() {
        // The path is read before the new host exists, to compare with what the file brings back.
        String path = saved("opened", URL_A).service.getFilePath(URL_A);

        AndroidHost host = new AndroidHost();
        host.service.switchCache("opened", false);
        host.run();
        assertEquals("opened", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.isCached(URL_A));
        assertEquals(path, host.service.getFilePath(URL_A));
        CacheItem item = host.service.getItem(URL_A);
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertEquals(Arrays.asList(CacheItem.Status.READY, CacheItem.Status.ERROR), item.getCuePointStatuses());

        // Expected to load again and so give a second LOADED.
        host.start("LOAD_CACHE");
        host.run();
        assertEquals(2, host.count("LOADED"));
    }

    @Test
    public void itemsChangedWhileTheFileLoadsAreKept() {
        saved("gathered", URL_A);

        AndroidHost host = new AndroidHost();
        host.service.switchCache("gathered", false);
        // Set before run, so the item is already in the map when the loader reads the file, and
        // readFrom keeps QUEUED over the saved DOWNLOADED.
        host.service.updateItemStatus(URL_A, CacheItem.Status.QUEUED);
        host.run();
        assertEquals("gathered", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem(URL_A).getStatus());
    }

    @Test
    public void aMissingFileIsAnError() {
        AndroidHost host = new AndroidHost();
        host.start("LOAD_CACHE", "FILENAME", "missing");
        host.run();
        // A missing file is expected to come back as ERROR with an empty FILE extra.
        assertEquals("", host.last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(host.last("LOADED"));
    }

    @Test
    public void aMergeLoadJoinsTheOtherFileIntoTheCurrentCache() {
        saved("other", URL_A);

        AndroidHost host = new AndroidHost();
        host.service.switchCache("current", false);
        host.run();
        host.service.updateItemStatus(URL_B, CacheItem.Status.QUEUED);
        // The loader is started by hand with MERGE_AND_DELETE, outside the service's own actions.
        host.service.startService(new Intent(host.service, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        final File otherFile = host.application.getFileStreamPath("other");
        // The wait ends when the other file is gone, which the test takes as the end of the merge.
        host.runUntil(() -> !otherFile.exists());

        assertEquals("other", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap merged = AudioCacheService.getCache("current");
        assertTrue(merged.isCached(URL_A));
        // URL_B was set before the merge and must survive it, next to URL_A from the other file.
        assertEquals(CacheItem.Status.QUEUED, merged.getItem(URL_B).getStatus());
        assertTrue(host.service.isCached(URL_A));
        assertNull(AudioCacheService.getCache("other"));
        assertTrue(host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other", false));
    }
}
