/*
 * Runs the cache service against the URLs given as properties and prints everything it broadcast,
 * so a cache file and a set of downloads can be checked by hand.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part for AudioCacheService under Robolectric, as a screen of the app
 * would use it. It binds the service, opens the cache file -Daudiocache.file with switchCache,
 * sends a DOWNLOAD intent for each URL of -Daudiocache.urls (comma separated), runs the services
 * the code starts until none is left, destroys the service (which saves pending changes) and prints
 * each broadcast of the service with its extras. Not a test: the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>)host.service.onBind(new Intent())).getService();
        service.switchCache(System.getProperty("audiocache.file", "songs"), false);

        // An unset property splits into one empty string, which the isEmpty check skips, as it
        // also skips the gap left by doubled commas.
        for (String url : System.getProperty("audiocache.urls", "").split(",")) {
            if (!url.isEmpty()) {
                host.start("DOWNLOAD", "FROM_URI", url.trim());
            }
        }
        host.run();
        host.controller.destroy();
        host.run();

        for (Intent intent : host.broadcasts) {
            // The shared broadcast prefix is cut off, so only the short name such as DOWNLOADED is
            // printed before the extras.
            System.out.println(intent.getAction().substring(AndroidHost.BROADCAST.length()) + " " + intent.getExtras());
        }
    }
}
