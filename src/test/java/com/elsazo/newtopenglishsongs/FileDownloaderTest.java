/*
 * Tests downloading into the audio cache against a local HTTP server. The server returns two fixed
 * MP3 bodies, an HTML page for any other path, and a 404 for /missing.mp3. Each test starts
 * DOWNLOAD intents or calls the service directly, and runs the started services through
 * AndroidHost. It then checks the cached items, the file contents, the progress notification, and
 * the sequence of broadcasts recorded in host.broadcasts. The server is created before each test
 * and stopped after it, so every test gets a fresh port and base URL.
 */
package com.elsazo.newtopenglishsongs;

import static com.elsazo.newtopenglishsongs.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] SONG_A = "ID3 song a".getBytes();
    private static final byte[] SONG_B = "ID3 the second song".getBytes();

    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/a.mp3") ? SONG_A : path.equals("/b.mp3") ? SONG_B : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Only /missing.mp3 gets 404, yet it is still typed audio/mpeg because its path ends
            // in .mp3, so the status code alone makes it fail.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Collects, in broadcast order, the STATUS extra of every broadcast whose FILE extra is this
     * URL.
     */
    private List<String> statusesOf(String url) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsTwoSongsIntoTheCacheAndSaves() throws Exception {
        host.service.switchCache("songs", false);
        host.run();
        host.start("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        host.start("DOWNLOAD", "FROM_URI", base + "/b.mp3");

        // While the first song is still the only one downloaded, the progress notification shows
        // a.mp3's file name, so the two downloads run one after the other.
        host.runUntil(() -> host.last("DOWNLOADED") != null);
        NotificationManager notificationManager = (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(host.service.getFileName(base + "/a.mp3"), progress.extras.getString(Notification.EXTRA_TEXT));

        // Each song then reaches DOWNLOADED through QUEUED and DOWNLOADING, with its bytes on
        // disk. Foreground is stopped, and the cache "songs" is saved without the service being
        // destroyed.
        host.run();
        for (String[] song : new String[][] {{"/a.mp3", new String(SONG_A)}, {"/b.mp3", new String(SONG_B)}}) {
            String url = base + song[0];
            assertTrue(host.service.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).getStatus());
            assertEquals(song[1], new String(Files.readAllBytes(new File(host.service.getFilePath(url)).toPath())));
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        }
        Intent downloaded = host.last("DOWNLOADED");
        assertEquals(base + "/b.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(host.service.getFilePath(base + "/b.mp3"), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals("songs", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aCachedSongIsNotFetchedAgainNorOneWithoutNetwork() {
        String url = base + "/a.mp3";
        host.start("DOWNLOAD", "FROM_URI", url);
        host.run();
        // The second request for a cached URL starts no downloader service; it is answered with
        // ALREADY_IN_CACHE, and the item is left READY.
        host.start("DOWNLOAD", "FROM_URI", url);

        assertNull(shadowOf(host.application).peekNextStartedService());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        host.run();
        assertEquals(url, host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, host.service.getItem(url).getStatus());

        // Without an active network downloadIfNeeded returns false and foreground stays stopped.
        shadowOf((ConnectivityManager)host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.service.downloadIfNeeded(base + "/b.mp3"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aPageOrAnHttpErrorIsAnError() {
        // Both an HTML page and a 404 mark the item ERROR, send an ERROR broadcast and leave
        // neither a cached flag nor a file.
        for (String url : new String[] {base + "/page", base + "/missing.mp3"}) {
            host.broadcasts.clear();
            host.start("DOWNLOAD", "FROM_URI", url);
            host.run();
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(url).getStatus());
            assertNotNull(host.last("ERROR"));
            assertFalse(host.service.isCached(url));
            assertFalse(new File(host.service.getFilePath(url)).exists());
        }
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsIn() {
        Intent download = new Intent("com.example.newtopenglishsongs.AudioCache.action.DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", base + "/a.mp3");
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // PendingIntent.FLAG_IMMUTABLE is required for pending intents on recent Android versions;
        // the "play" broadcast is expected to be the last one sent after the download.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.application, 0,
                new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        host.controller.withIntent(download).startCommand(0, 1);
        host.run();

        List<Intent> sent = shadowOf(host.application).getBroadcastIntents();
        assertEquals("play", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/b.mp3";
        host.service.switchCache("first", false);
        host.run();
        host.start("DOWNLOAD", "FROM_URI", url);
        String path = host.service.getFilePath(url);
        // The switch happens before the queued download runs, so the download completes after
        // "second" is open. "second" does not hold the item, but reading "first" back shows it
        // cached as DOWNLOADED at the path taken before the switch.
        host.service.switchCache("second", false);
        host.run();

        assertFalse(host.service.hasItem(url));
        assertEquals(url, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        assertTrue(first.readFrom(host.application, "first"));
        assertTrue(first.isCached(url));
        assertEquals(path, first.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).getStatus());
    }
}
