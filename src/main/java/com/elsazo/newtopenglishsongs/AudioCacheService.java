/*
 * Runs a bound and started Android service that keeps an in-memory map of cached audio items for
 * one named cache file and hands the slow work to other services: FileDownloader downloads,
 * AudioCacheLoader loads, AudioCacheSaver saves and AudioCacheUpdater records results. Their
 * replies come back as local broadcasts to four inner receivers. The receivers update the map, the
 * pending URL set and the active download counter, then re-broadcast results under AudioCache
 * actions. The counter keeps the service in the foreground while downloads run and triggers a save
 * when it falls back to zero. A static registry maps file names to maps so other components can
 * reach a loaded or saved map. broadcastManager is set in onCreate, so any broadcast or status
 * change needs onCreate to have run first.
 */
package com.elsazo.newtopenglishsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * URLs this service has posted a download for, or has seen reported as DOWNLOADING. It is
     * created lazily by addPending and set back to null by every receiver branch that removes the
     * last URL, so readers must allow for null.
     */
    private Set<String> pendingUrls;
    /**
     * Millisecond time of the last status change or load. Saving is only needed while this is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from the TIMESTAMP that startSaver put on the save request, which the SAVED reply
     * carries back. A change made after the save started keeps lastChangeTime ahead of it, so that
     * change still counts as unsaved.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each download() call adds one here through showForeground, and a matching decrement comes
     * from download() itself or from a receiver. When the count falls to zero or below it is
     * clamped to 0, unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Outside listener given by setStatusListener. statusChangeListener forwards every item status
     * change to it after broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Registry shared by all instances, keyed by cache file name. registerCache creates it on
     * first use and getCache reads it; the loader reply path expects the loaded map to be
     * registered under the loaded file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file whose map is held in cache. It is empty until switchCache sets it, and
     * downloads tag their requests with it.
     */
    String currentFileName = "";
    /**
     * File with a load request in flight. loadFile refuses to start a second load for the same
     * name, and loader replies for other names are ignored. It stays null until onCreate registers
     * the loader receiver.
     */
    private String loadingFileName;
    /**
     * File with a save request in flight. Saver replies only count when their FILENAME matches it,
     * and each reply resets it to empty.
     */
    private String savingFileName;
    /**
     * File to load once the running save ends. Each saver outcome (saved, cancelled or error)
     * loads it and then clears it.
     */
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives AudioCacheSaver results. All three outcomes clear savingFileName before starting
     * the queued load, so a new save can begin at once.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the time the save started makes hasPendingChanges() false until
                    // the next status change moves lastChangeTime past it. A change made while the
                    // save was in flight stays pending.
                    lastSaveTime = intent.getLongExtra("com.example.newtopenglishsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Load a queued file, if any
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile clears queuedFileName itself when the names match. The
                        // assignment below also clears it when loadFile skipped because that file
                        // is already loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Load a queued file, if any
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Load a queued file, if any
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives AudioCacheLoader results. A LOADED reply with MERGE_AND_DELETE folds a loaded file
     * into the current map; a plain LOADED reply is only accepted for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded map takes in the current unsaved items and becomes
                    // the current map under currentFileName. The source file is then deleted in
                    // the background, flagged as not found and dropped from the registry.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean savedSuccess = false;
                        // A merge of the current file into itself is skipped. In that case
                        // savedSuccess stays false and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is fetched from the registry by file name. If nothing
                            // is registered under that name, the merge does nothing and nothing is
                            // broadcast.
                            AudioCacheMap savedCache = getCache(filename);
                            if (savedCache != null) {
                                // Register delete listener and status change listener
                                savedCache.removalListener = deleteListener;
                                savedCache.statusListener = statusChangeListener;

                                // The identity check keeps a map from being merged into itself.
                                // Items move from the current map into the loaded one.
                                if (savedCache != cache) {
                                    if (cache != null) {
                                        savedCache.mergeItemsFrom(cache);
                                    }
                                }

                                cache = savedCache;

                                // The merged map is stored under the current file name, not the
                                // loaded one. Later saves of currentFileName therefore write the
                                // merged content.
                                registerCache(currentFileName, cache);

                                File file = getFileStreamPath(filename);
                                String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean deleted) {
                                            // The result is ignored
                                        }
                                    })).execute(pathname);
                                }

                                // Records "notfound_" plus the file name in the service's
                                // preferences.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                savedSuccess = true;
                            }
                        }

                        if (savedSuccess) {
                            // Marking a change makes hasPendingChanges true, so the merged result
                            // is written out at the next saveIfNeeded.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // If the loader registered a map under this name, it is adopted and the
                        // current items are merged into it. If not, switchCache makes an empty map
                        // and calls loadFile, which does nothing here because loadingFileName
                        // still equals this file.
                        switchCache(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Mark the cache as changed so that it gets saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // This is cleared only after switchCache, so the loadFile call inside
                        // switchCache still sees the load in flight and does not post a duplicate.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives AudioCacheUpdater results, which use KEY and PATH extras instead of FROM_URI and
     * TO_PATH. The active-download bookkeeping only changes for URLs still marked pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
         @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.newtopenglishsongs.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any bookkeeping. If its owner
                    // cancelled it, sending throws CanceledException, which is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.newtopenglishsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The intent may have been cancelled; ignore
                            }
                        }
                    }

                    // A URL that is not pending is still announced as downloaded, but does not
                    // touch the counter, because no download() call counted it.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Together with the clamp below, this keeps the counter at zero or above
                        // even if replies outnumber requests. At zero, unsaved changes are saved
                        // before the foreground state and its notification are removed.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
         }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * The counter goes up on every call, even if the service is already in the foreground.
     * startForeground with the same id replaces the notification shown.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters a file.
     */
    public static void registerCache(String filename, AudioCacheMap theCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (theCache != null) {
                    cacheMaps.put(filename, theCache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * AudioCacheMap calls this before it removes an item. The deleted flag chooses between a
     * DELETED broadcast and an error naming the file path.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void beforeRemoval(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in text order, so deleteListener above is already set here.
     * statusChangeListener comes later in the text, which is why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Each item status change makes the map count as unsaved. It then broadcasts STATUS_CHANGE
     * with the enum name and key, and forwards the change to the outside listener if one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
      @Override
      public void onStatusChange(String key, CacheItem.Status status) {
          // Note the last change that occurred in the cache map
          lastChangeTime = System.currentTimeMillis();

          // Broadcast the status change
          Intent intent = new Intent();
          intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.example.newtopenglishsongs.extra.STATUS", status.name());
          intent.putExtra("com.example.newtopenglishsongs.extra.FILE", key);
          broadcastManager.sendBroadcast(intent);

          if (statusListener != null) {
              statusListener.onStatusChange(key,  status);
          }
      }
    };

    /**
     * Static so it can be called with any context. apply() writes the preference asynchronously,
     * and empty or null names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFileName is set before the loader starts, so its reply can be matched. A null name,
     * an empty name, or a name already loading starts nothing.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.newtopenglishsongs.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, so getCache(filename)
     * returns it. A save for the file already being saved is dropped. A save for a different file
     * replaces savingFileName, so replies for the earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap theCache) {
        if (filename != null && filename.length() > 0 && theCache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, theCache);
                intent.putExtra("com.example.newtopenglishsongs.extra.FILENAME", filename);
                // This start time comes back in the SAVED reply and becomes lastSaveTime.
                intent.putExtra("com.example.newtopenglishsongs.extra.TIMESTAMP", System.currentTimeMillis());
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap savedCache = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            savedCache = cacheMaps.get(filename);
        }

        return savedCache;
    }

    /**
     * Saves only when a change is newer than the last save, and always under currentFileName. With
     * an empty currentFileName, startSaver starts nothing.
     */
    private void saveIfNeeded() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map is registered and a load is
     * requested; the items of the previous map are not carried into it. Otherwise the registered
     * map is adopted and, when asked, the current items are merged into it. Either way
     * currentFileName follows.
     */
    final void switchCache(String filename, boolean mergeAndDelete) {
        AudioCacheMap savedCache = getCache(filename);

        if (savedCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = statusChangeListener;
            registerCache(filename, cache);

            loadFile(filename);
        } else {
            savedCache.removalListener = deleteListener;
            savedCache.statusListener = statusChangeListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (mergeAndDelete && cache != null && savedCache != cache) {
                savedCache.mergeItemsFrom(cache);
            }

            cache = savedCache;
        }

        currentFileName = filename;
    }

    /**
     * This and the other broadcast helpers send local in-process broadcasts with CATEGORY_DEFAULT
     * through broadcastManager, so they need onCreate to have run.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, even when filename names another file. startSaver then
     * registers the current map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-broadcasts a finished download under the AudioCache DOWNLOADED action, with the source
     * URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.newtopenglishsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives FileDownloader progress and results. thisCache is true when the download was
     * requested for the current file; other downloads are handled only if the current map still
     * has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean thisCache = false;

            String audioCacheFilename = intent.getStringExtra("com.example.newtopenglishsongs.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFileName)) {
                thisCache = true;
            }

            if ("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");
                // A URL reported as DOWNLOADING is added to pendingUrls, so its later completion,
                // cancel or error decrements the counter.
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.example.newtopenglishsongs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (thisCache || cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.example.newtopenglishsongs.extra.TO_PATH");

                        // The item is flagged as cached before its status changes. A status
                        // listener that reads the item then already sees the file as cached.
                        cache.setCached(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.newtopenglishsongs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The intent may have been cancelled; ignore
                                }
                            }
                        }

                        // This has to be worked out before the pending entry is removed just
                        // below, because removing it would make isPending false.
                        boolean isDownload = (thisCache || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Only downloads counted by download() or belonging to this file move the
                        // counter. Reaching zero saves and leaves the foreground.
                        if (isDownload) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // If we weren't the active file cache, let the updater record the result
                    if (!thisCache) {
                        // The original extras are copied and KEY, PATH and AUDIO_CACHE_FILENAME
                        // are added for AudioCacheUpdater. Its reply comes back through
                        // AudioCacheUpdaterReceiver. Nothing is sent unless the file name, URI and
                        // path are all non-empty.
                        String toPath = intent.getStringExtra("com.example.newtopenglishsongs.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.example.newtopenglishsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.newtopenglishsongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.example.newtopenglishsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.newtopenglishsongs.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Updates the foreground notification with the file name and byte progress. It only
            // touches the notification; no broadcast or map change is made.
            if ("com.example.newtopenglishsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.newtopenglishsongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.newtopenglishsongs.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.example.newtopenglishsongs.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // The name is taken after the last '/', or the last '\\' when there is no
                        // '/'. For "/data/cache/song.mp3" lastPos is 11, so substring(12) gives
                        // "song.mp3". A path with no separator is used whole, and a null path
                        // gives an empty name.
                        int lastPos = path.lastIndexOf('/');
                        if (lastPos < 0) {
                            lastPos = path.lastIndexOf('\\');
                        }

                        if (lastPos >= 0) {
                            filename = path.substring(++lastPos);
                        } else {
                            filename = path;
                        }
                    }

                    // The shared builder is changed in place and posted under the same id used by
                    // startForeground, so the download notification itself updates.
                    // setProgress(max, progress, false) draws a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED without a broadcast. The pending and counter cleanup runs
            // only for this file's downloads or pending URLs.
            if ("com.example.newtopenglishsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (thisCache || isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR and reports the downloader's message with the URI when one is
            // given; otherwise it sends the generic error.
            if ("com.example.newtopenglishsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Tell whoever is listening to report the error
                    String errorMessage = intent.getStringExtra("com.example.newtopenglishsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (thisCache || isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null map, an empty URI, no network, or an item not marked cached. It
     * returns true once a cached item is found, even if the path is empty or the deletion is still
     * running.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }

        if (cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean deleted) {
                            if (deleted) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    // A file already missing from disk is just unflagged at once, with no
                    // broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Announces a removed file under the AudioCache DELETED action. The removal listener and
     * deleteCachedFile both use it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.newtopenglishsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.newtopenglishsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly later: with both times at 1000 this is false, and a change at 1001 makes it true.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. The channel id matches the channel onCreate creates on Android O and
     * up. Callers change content text and progress on this single shared instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Duplicate URLs collapse in the set, so one removal clears a URL no matter how often it was
     * added.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Works with a null set or a null URL, returning false.
     */
    final boolean isPending(String url) {
        return (
                pendingUrls != null
                &&
                url != null
                &&
                pendingUrls.contains(url)
        );
    }

    /**
     * Only the content text is reset here. Other settings already on the shared builder, such as a
     * progress bar, carry over.
     */
    private Notification createNotification() {
        return getNotificationBuilder()
            .setContentText("")
            .build();
    }

    /**
     * A URL that is already pending returns true at once without touching the counter. Otherwise
     * the service goes to the foreground before the checks, and each path that starts no download
     * takes the count back.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = createNotification();
        showForeground(notification);

        // Past this point a null or empty URL, or no network, returns false. The foreground call
        // above has already been made by then, so the paths that start no downloader take it back.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut needs overwrite to be false, the item to be flagged as cached and its
            // file to exist. A flagged item whose file is gone falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromUri)) {
                String existingFilePath = cache.getFilePath(fromUri);
                if (new File(existingFilePath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingFilePath);

                    // This path takes back the count without calling saveIfNeeded, unlike the
                    // receivers.
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (NetworkUtil.isNetworkAvailable()) {
                // The target directory is created before a path is generated. The result of mkdirs
                // is not checked.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File path = new File(cache.getDirectory());
                path.mkdirs();
                String filePath = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.example.newtopenglishsongs.extra.FROM_URI", fromUri);
                service.putExtra("com.example.newtopenglishsongs.extra.TO_PATH", cache.getFilePath(fromUri));
                service.putExtra("com.example.newtopenglishsongs.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.example.newtopenglishsongs.extra.AUTOPLAY", autoPlay);
                // The current file name at request time travels with the download. If
                // currentFileName changes before the result, the receiver treats it as another
                // file's download and forwards it to AudioCacheUpdater.
                service.putExtra("com.example.newtopenglishsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                service.putExtra("com.example.newtopenglishsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    service.putExtra("com.example.newtopenglishsongs.extra.AUTOPLAY_INTENT", intent);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache-hit shortcut above is skipped.
                service.putExtra("com.example.newtopenglishsongs.extra.OVERWRITE", false);

                ArrayList<String> ignoreTypes = new ArrayList<String>();
                // HTML responses are listed as an unacceptable MIME type for the downloader.
                ignoreTypes.add("text/html");

                service.putStringArrayListExtra("com.example.newtopenglishsongs.extra.UNACCEPTABLE_MIME_TYPES", ignoreTypes);

                startService(service);

                // Note that a request has been posted for this URI
                addPending(fromUri);

                return true;
            }
        }

        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadIfNeeded(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean isCached(String fromUri) {
        // Like the other AudioCacheApi methods below, this delegates to the current map and falls
        // back when cache is null, as it is after onDestroy.
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String fromUri) {
        // Falls back to an empty string when there is no map.
        if (cache != null) {
            return cache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setCacheFlag(String fromUri, boolean isCached) {
        if (cache != null) {
            cache.setCached(fromUri, isCached);
        }
    }

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() rather than null when there is no map.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Passes the number of cue points to the map for this URI; it does nothing when there is no
     * map.
     */
    public final void setItemSize(String fromUri, int numCuePoints) {
        if (cache != null) {
            cache.setItemSize(fromUri, numCuePoints);
        }
    }

    public final void setItemStatusAt(String fromUri, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAt(fromUri, index, status);
        }
    }

    public final void updateItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying both the message and the item key. The delete paths and the
     * downloader error path use it.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the requested file already exists and the item is READY.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.newtopenglishsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.newtopenglishsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.newtopenglishsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast helper and all receiver registration depend on it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Allow rebinding
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This has to come first, because the receivers registered below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Low importance, hidden on the lock screen, and no badge, lights or vibration. The id
        // matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channels for Android O and up

            String id = "audio_cache";
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally leaves a map here. This replaces a null map or the EMPTY
        // one before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }

        cache.statusListener = statusChangeListener;

        // Each receiver is created and registered only once, guarded by its null field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.newtopenglishsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.newtopenglishsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.newtopenglishsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saver reply only matches a save
                // started after this.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so loadFile accepts any first file name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.newtopenglishsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no replies arrive while the service is torn
        // down. Replies to saves started below are no longer received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs while the map still exists, because startSaver needs it. savingFileName was
        // just reset, so the save is not skipped as a duplicate.
        saveIfNeeded();

        if (cache != null) {
            // Detaching the listeners stops a registered map, which may outlive the service in the
            // static registry, from calling back into this instance.
            cache.statusListener = null;
            cache.removalListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and unknown actions fall
     * through. START_NOT_STICKY means Android does not recreate the service after killing it
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No-op with no matching action
        String action = intent.getAction();

        if (action.equals("com.example.newtopenglishsongs.AudioCache.action.START")) {

        } else if (action.equals("com.example.newtopenglishsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file when there is one.
            if ((filename == null || filename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only while a
            // change is newer than the last save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.newtopenglishsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.newtopenglishsongs.extra.FILENAME");

            // Same fallback as for saving. An empty result reaches loadFile, which ignores it.
            if ((filename == null || filename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.example.newtopenglishsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.newtopenglishsongs.AudioCache.action.DOWNLOAD")){
            String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.newtopenglishsongs.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.newtopenglishsongs.extra.AUTOPLAY_INTENT");
            // The result is not used. The outcome reaches listeners only through the broadcasts.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.newtopenglishsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");
            // The result is not used. Success shows up as a DELETED broadcast or a status change.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }
}
