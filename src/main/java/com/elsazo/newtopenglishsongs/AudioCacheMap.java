/*
 * Keeps per-URL cache state in a LinkedHashMap in access order and evicts past capacity, deleting
 * the evicted item's file. Setters create the item on demand through item(key), while readers
 * return copies or defaults, never null. setStatus and removeEldestEntry call out to the
 * listeners. writeTo and readFrom store the whole map as JSON in a private app file, in recency
 * order, so a read restores which item is evicted next.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from URL to CacheItem, holding at most capacity items. Past that the least recently used
 * item is removed and its file deleted. The main thread and the worker services' threads use a
 * map at the same time, so every access holds the map's lock; listeners are called outside it
 * except for beforeRemoval, which runs while the eldest entry is being removed.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void beforeRemoval(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put evicts the entry just added, so setters on EMPTY leave it empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the others without the lock.
     */
    volatile RemovalListener removalListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;

    // Access order makes the first entry the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put of a new key, with the new entry counted: capacity 3 and a
            // fourth key give size 4, so the eldest goes.
            if (size() <= capacity) {
                return false;
            }

            String path = eldest.getValue().filePath;
            File file = new File(path);
            // A file that never existed also counts as deleted, as does an item whose path is
            // still the empty default.
            boolean deleted = file.delete() || !file.exists();
            RemovalListener listener = removalListener;
            if (listener != null) {
                // Runs under the map's lock, inside the put that caused the eviction, so a
                // listener that blocks on another thread needing this map stalls both.
                listener.beforeRemoval(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    // The item under key, created when missing. The caller holds the lock.
    private CacheItem item(String key) {
        // get counts as an access, so the item moves to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so asking leaves the eviction order as it is.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers neither see later changes nor change the map's item without the lock;
        // a missing key gives a fresh empty item rather than null.
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A missing key gives "", which getFileName turns into an empty name.
        return (item != null ? item.filePath : "");
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Creates the item when missing, then tells statusListener of the change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }

        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is still a non-null reference.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    /**
     * Sizes the item's cue point list; new cue points are READY.
     */
    public synchronized void setItemSize(String key, int numCuePoints) {
        ArrayList<CacheItem.Status> statuses = item(key).cuePointStatuses;
        // Grows or shrinks to exactly numCuePoints: a list of 1 asked for 3 gains two READY
        // entries, a list of 4 asked for 2 loses its last two, and 0 empties it.
        while (statuses.size() < numCuePoints) {
            statuses.add(CacheItem.Status.READY);
        }
        while (statuses.size() > numCuePoints) {
            statuses.remove(statuses.size() - 1);
        }
    }

    public synchronized void setItemStatusAt(String key, int index, CacheItem.Status status) {
        // index must lie below the size last set by setItemSize, or ArrayList.set throws
        // IndexOutOfBoundsException; a new item has no cue points.
        item(key).cuePointStatuses.set(index, status);
    }

    /**
     * other's items go in, replacing those under the same key.
     */
    public void mergeItemsFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copies are taken under other's lock, and that lock is let go before this one is taken,
        // so the two locks are never held together and merges in both directions cannot block each
        // other.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this) {
            // putAll goes in other's recency order, and each new key may evict this map's eldest
            // item and delete its file.
            items.putAll(otherItems);
        }
    }

    /**
     * Where the audio files go: the app's own external files folder for music.
     */
    public String getDirectory() {
        return App.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URL's last segment, behind the SHA-256 of the whole
     * URL, so two URLs never get the same path.
     */
    public String generateFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores; a
        // URL with no path segment leaves only the hash and a trailing underscore.
        name = (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // Each of the 32 digest bytes gives two lower-case hex digits, 64 in all, since a
                // Byte argument to %x is taken as unsigned.
                hex.append(String.format("%02x", b));
            }
            return new File(getDirectory(), hex + "_" + name).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes every item, least recently used first, to the app's private file of that name:
     * a JSON array of {url, path, cached, status, cuePoints}. AudioCacheSaver and
     * AudioCacheUpdater write with it, AudioCacheLoader and AudioCacheUpdater read with readFrom.
     */
    void writeTo(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built under the lock and written after it is let go, so file output never
        // holds up other threads using the map.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONArray cuePoints = new JSONArray();
                for (CacheItem.Status status : item.cuePointStatuses) {
                    cuePoints.put(status.name());
                }
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("path", item.filePath)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("cuePoints", cuePoints));
            }
        }

        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the file written by writeTo into this map; items already here are kept as they are.
     * False when there is no such file.
     */
    boolean readFrom(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return false;
        }

        // The whole file is parsed before the lock is taken, so a malformed file throws
        // JSONException and leaves the map untouched.
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String url = object.getString("url");
                // A key already present keeps its item, so changes made while the file was loading
                // survive.
                if (!items.containsKey(url)) {
                    CacheItem item = new CacheItem();
                    item.filePath = object.getString("path");
                    item.cached = object.getBoolean("cached");
                    // An unknown status name throws IllegalArgumentException, and items put before
                    // it stay in the map.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    JSONArray cuePoints = object.getJSONArray("cuePoints");
                    for (int j = 0; j < cuePoints.length(); j++) {
                        item.cuePointStatuses.add(CacheItem.Status.valueOf(cuePoints.getString(j)));
                    }
                    // Items go in in file order, which restores recency; more items than capacity
                    // evict the earliest ones and delete their files.
                    items.put(url, item);
                }
            }
        }
        return true;
    }
}
