/*
 * Declares the calls a bound client makes on the audio cache, each keyed by the source URL:
 * starting downloads, asking whether and where a URL is cached, changing its cached flag, and
 * hearing of status changes through StatusListener.
 */
package com.elsazo.newtopenglishsongs;

import android.app.PendingIntent;

/**
 * The API a bound client gets from AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent);

    boolean downloadIfNeeded(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    boolean hasItem(String fromUri);

    String getCacheDirectory();

    void setCacheFlag(String fromUri, boolean isCached);

    CacheItem getItem(String fromUri);

    /**
     * The listener is told of every status change, after the service has broadcast it.
     */
    void setStatusListener(StatusListener listener);
}
