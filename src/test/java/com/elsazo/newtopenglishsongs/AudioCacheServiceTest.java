/*
 * Tests AudioCacheService under Robolectric through AndroidHost. Each test either calls the
 * service's item and cache methods directly or starts it with an action intent. It then calls
 * host.run or host.runUntil, so the started work has finished before the assertions read items,
 * files on disk and the latest broadcast of each kind. fileFor prepares a cached item backed by a
 * real file. The delete and eviction tests remove that file, or replace it with a folder that is
 * not empty so the delete fails.
 */
package com.elsazo.newtopenglishsongs;

import static com.elsazo.newtopenglishsongs.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL_A = "http://127.0.0.1:1/songs/a.mp3";
    private static final String URL_B = "http://127.0.0.1:1/songs/b.mp3";

    private final AndroidHost host = new AndroidHost();

    // download() gives the URL its path in the cache directory; its downloader is not run.
    private String fileFor(String url) throws IOException {
        host.service.download(url, false, false, null);
        // download() starts a service, and dropping it from the started list means later host.run
        // calls find nothing to run for this URL.
        shadowOf(host.application).clearStartedServices();
        File file = new File(host.service.getFilePath(url));
        // Three bytes give the item a real file on disk, and the cache flag lets delete and
        // eviction treat it as stored.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        host.service.setCacheFlag(url, true);
        return file.getPath();
    }

    @Test
    public void startCreatesTheChannelBindsTheApiAndSavesOnDestroy() {
        NotificationManager notificationManager = (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.application.getString(R.string.audio_manager_notification_channel),
                notificationManager.getNotificationChannel("audio_cache").getName());
        assertEquals(Service.START_NOT_STICKY,
                host.service.onStartCommand(new Intent("com.example.newtopenglishsongs.AudioCache.action.START"), 0, 1));

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>)host.service.onBind(new Intent())).getService();
        api.setCacheFlag(URL_A, true);
        assertTrue(api.isCached(URL_A));

        host.service.switchCache("start", false);
        host.run();
        // The loader's reply reached the service's receiver: there is no such file yet.
        assertEquals("", host.last("ERROR").getStringExtra(EXTRA + "FILE"));

        // The status update does not write the cache file "start" by itself; destroying the
        // service does, and the host.run after destroy lets that write finish.
        host.service.updateItemStatus(URL_B, CacheItem.Status.QUEUED);
        assertFalse(host.application.getFileStreamPath("start").exists());
        host.controller.destroy();
        host.run();
        assertTrue(host.application.getFileStreamPath("start").exists());
    }

    @Test
    public void itemApiChangesItemsAndReportsStatusChanges() {
        final List<String> heard = new ArrayList<String>();
        host.service.setStatusListener(new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChange(String key, CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });

        // One update both broadcasts STATUS_CHANGE, with the status name and the URL as FILE, and
        // calls the listener once with the same pair.
        host.service.updateItemStatus(URL_A, CacheItem.Status.ERROR);
        host.run();
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL_A, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(Arrays.asList(URL_A + " ERROR"), heard);

        // With false, false and null the item is only queued; its path lies in the cache
        // directory, its file name is that path's last part, and another URL gets another path.
        host.service.download(URL_B, false, false, null);
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem(URL_B).getStatus());
        String path = host.service.getFilePath(URL_B);
        assertEquals(host.service.getCacheDirectory(), new File(path).getParent());
        assertEquals(new File(path).getName(), host.service.getFileName(URL_B));
        assertNotEquals(path, host.service.cache.generateFilePath(URL_A));

        host.service.setCacheFlag(URL_B, true);
        assertTrue(host.service.isCached(URL_B));
        assertFalse(host.service.isCached(URL_A));
        // Size 3 gives three READY cue points and index 1 is then set, giving READY, DOWNLOADED,
        // READY; a later size of 1 leaves a single entry.
        host.service.setItemSize(URL_A, 3);
        host.service.setItemStatusAt(URL_A, 1, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList(CacheItem.Status.READY, CacheItem.Status.DOWNLOADED, CacheItem.Status.READY),
                host.service.getItem(URL_A).getCuePointStatuses());
        host.service.setItemSize(URL_A, 1);
        assertEquals(1, host.service.getItem(URL_A).getCuePointStatuses().size());
        assertFalse(host.service.hasItem("http://127.0.0.1:1/other.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws IOException {
        String path = fileFor(URL_A);
        // The DELETE action names the item by URL in FROM_URI; afterwards the item is still known
        // but uncached and READY, and DELETED carries the URL and the removed path.
        host.start("DELETE", "FROM_URI", URL_A);
        host.runUntil(() -> host.last("DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(URL_A));
        assertEquals(CacheItem.Status.READY, host.service.getItem(URL_A).getStatus());
        assertEquals(URL_A, host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteFailureAndNoNetwork() throws IOException {
        // A folder that is not empty can't be deleted.
        String path = fileFor(URL_A);
        new File(path).delete();
        new File(path, "inside").mkdirs();
        // The call returns true even though the delete then fails; the failure arrives as an ERROR
        // whose message names the path, and the item stays cached.
        assertTrue(host.service.deleteCachedFile(URL_A));
        host.runUntil(() -> host.last("ERROR") != null);
        assertEquals(host.application.getString(R.string.unable_to_delete_file, path),
                host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.service.isCached(URL_A));

        String pathB = fileFor(URL_B);
        // With no active network deleteCachedFile returns false and leaves the file.
        shadowOf((ConnectivityManager)host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.service.deleteCachedFile(URL_B));
        assertTrue(new File(pathB).exists());
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsEvicted() throws IOException {
        String pathA = fileFor(URL_A);
        String pathB = fileFor(URL_B);
        // A folder that is not empty can't be deleted.
        String urlC = "http://127.0.0.1:1/songs/c.mp3";
        String pathC = fileFor(urlC);
        new File(pathC).delete();
        new File(pathC, "inside").mkdirs();
        // Reading A's flag counts as a use, so after A, B and C were added in that order, B is the
        // least recently used.
        host.service.isCached(URL_A);

        // Fillers 3 up to the default capacity add capacity minus two items, putting the cache one
        // past capacity; with a capacity of 10 that is 8 fillers and 11 items, so B is evicted.
        for (int i = 3; i < AudioCacheService.defaultCapacity() + 1; i++) {
            host.service.setCacheFlag("http://127.0.0.1:1/filler/" + i, true);
        }
        host.run();
        assertFalse(host.service.hasItem(URL_B));
        assertFalse(new File(pathB).exists());
        assertEquals(URL_B, host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(pathB, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(host.service.hasItem(URL_A));
        assertTrue(new File(pathA).exists());
        assertNull(host.last("ERROR"));

        // One more item evicts C, whose folder can't be deleted; C still leaves the cache, and an
        // ERROR naming its path is broadcast.
        host.service.setCacheFlag("http://127.0.0.1:1/filler/last", true);
        host.run();
        assertFalse(host.service.hasItem(urlC));
        assertNotNull(host.last("ERROR"));
        assertEquals(host.application.getString(R.string.unable_to_delete_file, pathC),
                host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
