/*
 * Holds the mutable state of one cache entry. Its fields are package-private so AudioCacheMap sets
 * them directly, while copy gives callers a snapshot whose cue point list is a separate list.
 */
package com.elsazo.newtopenglishsongs;

import java.util.ArrayList;
import java.util.List;

/**
 * One cached URL: its file path, its cached flag, its status and one status per cue point.
 * AudioCacheMap changes items under its own lock and hands out copies.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String filePath = "";
    boolean cached;
    Status status = Status.READY;
    /**
     * A final list changed in place: setItemSize sizes it and setItemStatusAt sets its entries.
     */
    final ArrayList<Status> cuePointStatuses = new ArrayList<Status>();

    /**
     * Stands for "no item".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.cached = cached;
        item.status = status;
        item.cuePointStatuses.addAll(cuePointStatuses);
        return item;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isCached() {
        return cached;
    }

    public Status getStatus() {
        return status;
    }

    public List<Status> getCuePointStatuses() {
        // The live list, not a copy; on an item from getItem, changes stay in that copy.
        return cuePointStatuses;
    }
}
