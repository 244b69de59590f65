/*
 * Holds the current audio cache map, keyed by source URL, and hands work to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read maps by cache
 * file name, and AudioCacheUpdater records a finished download in a cache file that is not
 * current. Each service reports back by local broadcast. Four inner receivers turn those reports
 * into item status changes, pendingUrls and foregroundCount bookkeeping, and AudioCache broadcasts
 * for the app. A static registry maps file names to maps, so a map can be saved, switched away
 * from, reloaded or merged by name. Whether the map needs saving comes from comparing
 * lastChangeTime with lastSavedTime.
 */
package com.OBREBEX.mp3;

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
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A service which manages the audio cache: downloads into it, and loading and saving of cache maps. */
public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Package-private manager for in-process broadcasts. The receivers listen on it for service
     * results, and every AudioCache event is sent through it, so only code in this process sees
     * those events.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Used by the PROGRESS handler to repost the notification under the same id that
     * startForeground used, so progress updates replace the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built on first use and shared by every download. A field set by one caller stays on the
     * builder until another caller overwrites it: download() clears the text, and PROGRESS sets
     * text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts started downloads whose final result has not been handled. It is raised only in
     * showForegroundNotification and lowered by DOWNLOADED, CANCELLED and ERROR results and by
     * updater results. At zero it is clamped, a changed map is saved and the foreground state
     * ends.
     */
    private int foregroundCount;

    /**
     * Name of the cache file that currentCache belongs to, empty until the first switch. It goes
     * into each download and cancel intent, and receivers compare it with the name in a result.
     * Saves that fall back to it do nothing while it is empty, because startSaver rejects an empty
     * name.
     */
    private String currentFileName = "";
    /**
     * hasChangedSinceSave compares lastChangeTime with this value. Only a SAVED result that
     * matches savingFileName raises it, and it is set to saveStartTime rather than to the time the
     * save finished.
     */
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Set by saveCallback on every status change and by the loader receiver after a load or merge.
     * This marks the map as needing a save.
     */
    private long lastChangeTime;
    /**
     * URLs whose download was started and whose final result has not arrived. Set back to null
     * when it empties, so null and empty both mean none. isPending reads it to reject duplicate
     * downloads and to decide whether a result lowers foregroundCount.
     */
    private Set<String> pendingUrls;
    /**
     * File name of the save in progress, or "" when none. startSaver skips a second save of the
     * same name, and only results for this name are handled.
     */
    private String savingFileName;
    /**
     * File name of the load in progress, or "" when none. startLoader skips a second load of the
     * same name, and CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save finishes. Each saver result starts it with startLoader
     * and clears it, and startLoader or a current LOADED result also clears it when the names
     * match.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * If set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheEventSource.CacheStatusListener statusListener;

    /**
     * Passed as the first constructor argument of every AudioCacheMap that this service creates.
     */
    private static final int cacheSize = 1024;
    static int defaultCacheSize() {return cacheSize;}

    /**
     * Static, so it outlives a service instance. A map registered here stays reachable by file
     * name after onDestroy drops currentCache. startSaver registers the map before starting a
     * saver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values. The registry is created on first
     * registration.
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cache) {
        if(cacheFileName != null && cacheFileName.length() > 0) {
            if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cache != null) {
                cacheMaps.put(cacheFileName, cache);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if(cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFileName);
        } else {
            return null;
        }
    }

    /**
     * Writes the boolean "notfound_<name>" into the private preferences file "AudioCacheService".
     * requestCacheLoad reads that key and skips names marked this way. apply() writes in the
     * background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + cacheFileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the current map and the four receivers. All of these must
     * exist before any download or load result can be handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. Its id "audio_cache" matches the id used by
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a new one is made only when the map is
        // null or the EMPTY sentinel. Setting saveCallback afterwards means every status change
        // marks the map as changed and is broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheSize, deleteCallback);
        }
        currentCache.statusListener = saveCallback;

        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and sets it back to null. The action strings must match the ones the
        // other services send.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.OBREBEX.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.OBREBEX.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.OBREBEX.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.OBREBEX.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.OBREBEX.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Registering the saver and loader receivers resets savingFileName and loadingFileName to
        // "", so no guard from before blocks the first save or load.
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.OBREBEX.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.OBREBEX.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.OBREBEX.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
    /**
     * Receivers are unregistered first, so a late result cannot change state during teardown. Then
     * a changed map is saved: startSaver registers it under currentFileName before the reference
     * here is dropped.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();
        // The map may still sit in the static registry, so its listeners are detached. That stops
        // it from calling back into this destroyed service.
        if(currentCache != null) {currentCache.statusListener = null; currentCache.fileDeleteListener = null;}
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass, so no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Called by the map with the outcome of deleting a cached file. Success sends DELETED with the
     * URL and path. Failure sends ERROR with a formatted message that names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String pathname, boolean deleted) {
            if(deleted) {
                AudioCacheService.this.broadcastDeleted(url, pathname);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, pathname));
            }
        }
    };

    /**
     * Instance initializers run in the order they are written. deleteCallback is declared above
     * this line, so it is already assigned when this map is built. The status listener is attached
     * later, in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(cacheSize, deleteCallback);

    /**
     * Every status change stamps lastChangeTime, which makes hasChangedSinceSave true. It then
     * broadcasts STATUS_CHANGE and forwards the change to statusListener if one is set.
     */
    private CacheEventSource.CacheStatusListener saveCallback = new CacheEventSource.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.Status s) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(from, s);
            if(statusListener != null) statusListener.onStatusChanged(from, s);
        }
    };

    /**
     * These setters all delegate to the current map and do nothing once onDestroy has set it to
     * null.
     */
    public final void setItemStatus(String from, CacheItem.Status s) {if(currentCache != null) currentCache.setStatus(from, s);}

    public final void setItemProgress(String from, int p) {if(currentCache != null) currentCache.setProgress(from, p);}

    public final void setItemProgressStatus(String from, int p, CacheItem.Status s) {
        if(currentCache != null) currentCache.setProgressAndStatus(from, p, s);
    }

    public final void setItemCompleted(String from, boolean b) {if(currentCache != null) currentCache.setCompleted(from, b);}

// Returns true if the item is already cached or a download was started
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight counts as success. It starts no second download and does not
        // raise foregroundCount again.
        if(isPending(from)) return true;

        // Without a map or a URL there is nothing to start, so the result is false.
        if(currentCache == null || from == null || from.length() <= 0) return false;

        // Unless overwrite is set, a complete item whose file still exists is reported as READY
        // plus ALREADY_IN_CACHE, without touching the network. If the file has gone, the method
        // falls through and downloads it again.
        if(!overwrite && currentCache.isComplete(from)) {
            String complete_path = currentCache.getFilePath(from);
            File f = new File(complete_path);
            if(f.exists()) {
                currentCache.setStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, complete_path);
                return true;
            }
        }
        // Offline returns false before any state changes, so no notification is posted, the count
        // is not raised and no status is set.
        boolean isConnected = NetworkStateUtil.isConnected();
        if(!isConnected) return false;

        // Only a download that is started raises foregroundCount, which its result lowers again.
        Notification n = this.getNotificationBuilder()
            .setContentText("")
            .build();
        // startForeground with a fixed id replaces the single notification on each call. PROGRESS
        // updates later repost under the same id.
        showForegroundNotification(n);

        // QUEUED is set before the downloader starts. cancelDownload only sends a cancel while an
        // item is QUEUED or DOWNLOADING.
        currentCache.setStatus(from, CacheItem.Status.QUEUED);
        // mkdirs returns false when the directory already exists. Its result is not checked, and
        // the downloader writes into this directory.
        File p = new File(currentCache.getDirectory());
        p.mkdirs();
        // The generated name is stored under the URL first, because getFilePath(from) in TO_PATH
        // below reads it.
        String filename = currentCache.makeFileName(from);
        currentCache.setFileName(from, filename);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", from);
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.TO_PATH", currentCache.getFilePath(from));
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.AUTOPLAY", autoplay);
        // currentFileName goes along so that the receivers can tell whether a result belongs to
        // the map that is current when it arrives. A switch in between makes it not current.
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.OBREBEX.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.OBREBEX.mp3.extra.OVERWRITE", false);
        ArrayList<String> mime_types = new ArrayList<>();
        mime_types.add("text/html");
        downloadIntent.putStringArrayListExtra("com.OBREBEX.mp3.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
        this.startService(downloadIntent);

        // The URL is added after the service start, and later calls with the same URL return early
        // at the isPending check.
        this.addPendingUrl(from);

        return true;
    }
    
    /**
     * Downloads only when the item is missing or its file is gone, with no overwrite and no
     * autoplay. The result follows download().
     */
    public final boolean downloadIfAbsent(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only asks the downloader to cancel. The status changes when its CANCELLED broadcast arrives.
     * Items in any other status, a null or empty URL, or no current map send nothing.
     */
    public final void cancelDownload(String from) {
        if(currentCache != null && from != null && from.length() > 0) {
            CacheItem.Status c = currentCache.getStatus(from);

            if((c == CacheItem.Status.QUEUED) || (c == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.OBREBEX.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", from);
                cancelIntent.putExtra("com.OBREBEX.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.OBREBEX.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without a map, without a key, when offline, or when the item is not complete.
     * Otherwise it returns true once the request is accepted, even if the later asynchronous
     * delete fails; that failure is reported as an ERROR broadcast.
     */
    public final boolean deleteCache(final String key) {
        if(currentCache == null || key == null || key.length() <= 0) return false;

        boolean isConnected = NetworkStateUtil.isConnected();
        if(!isConnected || !currentCache.isComplete(key)) return false;

        final String path = currentCache.getFilePath(key);
        // The map is held here, so a switch or destroy before the delete ends does not change it.
        final AudioCacheMap cache = currentCache;
        // With an empty path nothing changes and true is still returned.
        if(path != null && path.length() > 0) {
            File f = new File(path);
            // An existing file is deleted in the background, and the held map is updated only on
            // success. If the file is already gone, the item is marked incomplete and READY at
            // once, and no DELETED broadcast is sent.
            if(f.exists()) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean successful) {
                        if(successful) {
                            cache.setCompleted(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                }).execute(path);
            } else {
                currentCache.setCompleted(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Each bind returns a new binder wrapping this instance, which clients use to call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is running. The return values of download and deleteCache are dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.OBREBEX.mp3.AudioCache.action.START")) {

        } else if (action.equals("com.OBREBEX.mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
            // With no FILENAME extra, the current file name is used. If both are empty, saveCache
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                // try currentFileName
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            boolean onlyIfNecessary = intent.getBooleanExtra("com.OBREBEX.mp3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, a map with no change since the last successful save is not
            // written again.
            if (onlyIfNecessary && !hasChangedSinceSave()) return START_NOT_STICKY;

            saveCache(filename);
        } else if (action.equals("com.OBREBEX.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // try currentFileName
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // Ignored if a load of the same name is already in progress.
            startLoader(filename);
        } else if (action.equals("com.OBREBEX.mp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.OBREBEX.mp3.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.OBREBEX.mp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.OBREBEX.mp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.OBREBEX.mp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.OBREBEX.mp3.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver the command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These accessors read the current map and return empty defaults (CacheItem.empty(), false or
     * "") after onDestroy has set it to null.
     */
    public final CacheItem getCacheItem(String from) {
        if(currentCache != null) return currentCache.getItem(from);
        return CacheItem.empty();
    }

    public final boolean containsItem(String from) {
        if(currentCache != null) return currentCache.contains(from);
        return false;
    }

    public final boolean isCacheComplete(String from) {
        if(currentCache != null) return currentCache.isComplete(from);
        return false;
    }

    public final String getCachedFilePath(String from) {
        if(currentCache != null) return currentCache.getFilePath(from);
        return "";
    }

    public final String getCachedFileName(String from) {
        if(currentCache != null) return currentCache.getFileName(from);
        return "";
    }

    public final String getCacheDirectory() {
        if(currentCache != null) return currentCache.getDirectory();
        return "";
    }

    /**
     * Asks the loader to read a cache file and merge it into the current map; MERGE_AND_DELETE
     * selects the merge branch in AudioCacheLoaderReceiver. An empty name does nothing.
     */
    public final void requestCacheLoad(String cacheFileName) {
        if(cacheFileName.length() > 0) {
            // only do if not marked not-found
            boolean markedNotFound = false;

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) markedNotFound = prefs.getBoolean("notfound_" + cacheFileName, false);

            // Skipped for a name marked not-found in preferences and for the current file. This
            // does not set loadingFileName, so startLoader's guard does not apply here.
            if (!markedNotFound && !cacheFileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
                loaderIntent.putExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

   /**
    * Saves only when lastChangeTime is newer than lastSavedTime. startSaver also drops the request
    * for an empty name, a null map, or a name already being saved.
    */
   private void saveCacheIfChanged() {
       if(!hasChangedSinceSave()) return;
       startSaver(currentFileName, currentCache);
   }

    /**
     * Reuses a registered map when there is one. Otherwise it registers a fresh empty map (with
     * loadIfNecessary, the current map, which the loaded one then takes in) and starts loading
     * that file into it. currentFileName changes in both cases, so callers must not
     * rely on the old name afterwards.
     */
    private void switchCache(String cacheFileName, boolean loadIfNecessary) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName);
        if (cache == null) {
            // Without loadIfNecessary a fresh map is created. With it, the current map is
            // registered under the new name, and the loader's result later replaces or absorbs it.
            if (!loadIfNecessary || currentCache == null)
                currentCache = new AudioCacheMap(cacheSize, deleteCallback);
            currentCache.statusListener = saveCallback;
            registerCacheMap(cacheFileName, currentCache);
            startLoader(cacheFileName);
        } else {
            // Listeners are set on whichever map becomes current, so its deletions and status
            // changes reach this service.
            cache.fileDeleteListener = deleteCallback;
            cache.statusListener = saveCallback;
            // when requested, merge the current cache into the registered one
            if (loadIfNecessary && (currentCache != null) && (cache != currentCache)) cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        // The name is assigned last in both branches, so download intents made after this carry
        // the new name.
        currentFileName = cacheFileName;
    }

    /**
     * An empty name does nothing, and switching to the current name returns at once. Example: from
     * "a" to "b", the map of "a" is registered and saved under "a", then "b" is taken from the
     * registry or created fresh and loaded.
     */
    public final void saveAndSwitchCache(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (currentCache != null) {
                if (cacheFileName.equals(currentFileName)) return;

                // With no current file name there is nothing to save to. The unsaved map is
                // carried into the new name instead, through the merge path of switchCache.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(cacheFileName, true);
                    return;
                }
                // Registering before saving keeps the old map reachable by name after currentCache
                // moves on.
                registerCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(cacheFileName, false);
        }
    }

    /**
     * Starts a save for a non-empty name and a non-null map, unless that name is already being
     * saved. A different name replaces savingFileName, so a result for the earlier name no longer
     * matches.
     */
    private void startSaver(String cacheFileName, AudioCacheMap intoCache) {
        if (cacheFileName != null && cacheFileName.length() > 0 && intoCache != null) {
            if (!cacheFileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(cacheFileName, intoCache);
                saverIntent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
                savingFileName = cacheFileName;
                // The start time is recorded, not the finish time, so a change made during the
                // save still counts as unsaved afterwards.
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later this uses startForegroundService, which requires the started
                // service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts a load for a non-empty name that is not already loading. The guard is cleared by the
     * loader receiver on a LOADED result for the current file, and on CANCELLED, FILE_NOT_FOUND or
     * ERROR for this name.
     */
    final void startLoader(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            this.startService(loaderIntent);
            // A pending load of the same name is now running, so it is cleared and not started a
            // second time after a save.
            if (cacheFileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Both times start at 0, so a fresh service counts as unchanged until the first status change,
     * load or merge.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Built once on the application context, for channel "audio_cache". It is ongoing with no
     * timestamp, and alerts only once, so progress reposts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The count is raised before startForeground. Each raise is matched by one decrement in a
     * result handler.
     */
    private void showForegroundNotification(Notification n) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves the current map under the given name. A null or empty name is ignored.
     */
    private void saveCache(String cacheFileName) {
        if(cacheFileName != null && cacheFileName.length() > 0) startSaver(cacheFileName, currentCache);
    }

    /**
     * Creates the set on first use. A URL already present is not added twice.
     */
    private void addPendingUrl(String from) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(from);
    }

    /**
     * False when the set is null, so an emptied and nulled set reads as nothing pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Handles FileDownloader results. A result applies to currentCache when its file name is the
     * current one, or when the current map already contains the URL. Only DOWNLOADED also acts on
     * a result for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.AUDIO_CACHE_FILENAME");
            // Results are matched by the cache file name captured when the download started. After
            // a switch, a running download's result is no longer current.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            // DOWNLOADING is not followed by a return. No later branch matches this action, so it
            // ends without effect there.
            if("com.OBREBEX.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        final String tp = intent.getStringExtra("com.OBREBEX.mp3.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Re-adding the URL has no effect if download() already added it.
                        addPendingUrl(from);
                        broadcastDownloading(from, tp);
                    }
                }
            }
            // Marks the item complete and DOWNLOADED in the current map. Autoplay and the
            // DOWNLOADED broadcast happen here only when the result's cache file is current.
            if("com.OBREBEX.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        final String to = intent.getStringExtra("com.OBREBEX.mp3.extra.TO_PATH");
                        currentCache.setCompleted(from, true);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.OBREBEX.mp3.extra.AUTOPLAY", false);
                        // For another cache file, the updater's result plays it and tells of it.
                        if(autoplay && isCurrent) {
                            PendingIntent p = intent.getParcelableExtra("com.OBREBEX.mp3.extra.AUTOPLAY_INTENT");
                            if(p != null) {
                                try {p.send();} catch(PendingIntent.CanceledException e) {}
                            }
                        }
                        // Evaluated before the URL is removed, because isPending would be false
                        // afterwards.
                        boolean decrement = isCurrent || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        if (isCurrent) broadcastDownloaded(from, to);

                        // Example: two downloads started make the count 2. The first result brings
                        // it to 1 and the notification stays. The second brings it to 0, so a
                        // changed map is saved and stopForeground(true) removes the notification.
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater with every
                    // original extra plus the file name, KEY and PATH. If the block above already
                    // removed the URL from pendingUrls, the updater's later SAVED does not lower
                    // the count again.
                    if (!isCurrent) {
                        final String tp = intent.getStringExtra("com.OBREBEX.mp3.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 && from != null && from.length() > 0 && tp != null && tp.length() > 0) {
                            Intent updaterIntent = new Intent("com.OBREBEX.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.OBREBEX.mp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.OBREBEX.mp3.extra.KEY", from);
                            updaterIntent.putExtra("com.OBREBEX.mp3.extra.PATH", tp);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Updates the notification with the file name and byte progress, without changing the
            // count or the status. getLongExtra returns 0 when an extra is missing.
            if("com.OBREBEX.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        long progress = intent.getLongExtra("com.OBREBEX.mp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.OBREBEX.mp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.OBREBEX.mp3.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // The name is taken after the last '/' and, if there is none, after
                            // the last '\\'. Example: "/data/c/abc.mp3" gives "abc.mp3". A path
                            // with neither is used whole.
                            int sep_idx = path.lastIndexOf('/');
                            if (sep_idx < 0) sep_idx = path.lastIndexOf('\\');
                            filename = sep_idx >= 0 ? path.substring(sep_idx + 1) : path;
                        }
                        // setProgress takes int values, so the long byte counts are cast before
                        // the notification is built.
                        Notification n = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
                return;
            }
            // Marks the item CANCELLED. The URL leaves pendingUrls, and the count drops, only for
            // a current or pending download.
            if("com.OBREBEX.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean decrement = isCurrent || isPending(from);
                        if (decrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR and then ends the download like CANCELLED does. The
            // downloader's message, when present, is sent in the FILE extra. broadcastErrorMessage
            // instead puts the message in ERROR_MESSAGE and the key in FILE.
            if("com.OBREBEX.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.OBREBEX.mp3.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra("com.OBREBEX.mp3.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.OBREBEX.mp3.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean decrement = isCurrent || isPending(from);
                        if (decrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Like the other helpers, it sends a local broadcast with the DEFAULT category. Only receivers
     * in this process that are registered for the action get it.
     */
    final void broadcastDownloaded(String u, String tp) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", u);
        intent.putExtra("com.OBREBEX.mp3.extra.TO_PATH", tp);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, so listeners get no file name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with both the item key and a readable message.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.OBREBEX.mp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, which a receiver can turn back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.Status s) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.STATUS", s.name());
        intent.putExtra("com.OBREBEX.mp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String u, String tp) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", u);
        intent.putExtra("com.OBREBEX.mp3.extra.TO_PATH", tp);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String u, String tp) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", u);
        intent.putExtra("com.OBREBEX.mp3.extra.TO_PATH", tp);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String u, String tp) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FROM_URI", u);
        intent.putExtra("com.OBREBEX.mp3.extra.TO_PATH", tp);
        broadcastManager.sendBroadcast(intent);
    }    

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver results. A result for a name other than savingFileName is ignored.
     * Each handled result clears the guard and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if("com.OBREBEX.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A change made while the saver ran is later than its start, so it is saved next
                    // time.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // On cancel the map stays marked as changed, because lastSavedTime is not raised, so a
            // later save retries.
            if("com.OBREBEX.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // An error leaves lastSavedTime unchanged as well, and only the general ERROR
            // broadcast is sent.
            if("com.OBREBEX.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tells app listeners which cache file finished saving.
     */
    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.OBREBEX.mp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.OBREBEX.mp3.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles AudioCacheLoader results in two modes. A merge request from requestCacheLoad folds a
     * file into the current map and removes it. A normal load from startLoader installs the map
     * for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if("com.OBREBEX.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {

                    boolean mergeOnly = intent.getBooleanExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE", false);
                    // A merge applies only to a name other than the current file, and only when
                    // the loader has registered a map under that name. Otherwise nothing happens.
                    if (mergeOnly) {
                        if (cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
                            // get cache map
                            AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName);
                            if (cache != null) {
                                cache.fileDeleteListener = deleteCallback;
                                cache.statusListener = saveCallback;
                                // Items of the current map are merged into the loaded map, and the
                                // loaded map then becomes current under the current file name.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCacheMap(currentFileName, currentCache);
                                // delete any loaded cache file, then mark not-found
                                File f = AudioCacheService.this.getFileStreamPath(cacheFileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean successful) {
                                        }

                                    }).execute(path);
                                }
                                // Marking not-found and removing the registry entry keeps
                                // requestCacheLoad from loading this file again. The delete
                                // callback ignores the outcome.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(cacheFileName);
                                // The merged map differs from what is saved under currentFileName,
                                // so it is marked as changed.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFileName);
                            }
                        }
                    } else {
                        // A load for a name that is no longer current is ignored. For the current
                        // name, switchCache with loadIfNecessary adopts the registered map and
                        // merges the previous current map into it.
                        if (cacheFileName.equals(currentFileName)) {
                            switchCache(cacheFileName, true);
                            if (cacheFileName.equals(pendingFileName))
                                pendingFileName = "";
                            // Marking the map as changed means the merged result is written back
                            // on the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel for the load in progress is reported, and it clears the guard.
            if("com.OBREBEX.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) return;
                broadcastCancelled(cacheFileName);
                loadingFileName = "";
                return;
            }
            // In merge mode a missing file is marked not-found, so it is not requested again. In
            // normal mode, a missing file for the load in progress is reported as an error.
            if("com.OBREBEX.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE", false);
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Errors from merge requests are dropped. Only an error for the load in progress is
            // reported.
            if("com.OBREBEX.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE", false);
                if (!mergeOnly && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache file was
     * current. The count drops only for keys still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.OBREBEX.mp3.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.OBREBEX.mp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.OBREBEX.mp3.extra.AUTOPLAY", false);
                    // Autoplay for such downloads is started here, because FileDownloaderReceiver
                    // starts it only for the current cache file.
                    if(autoplay) {
                        PendingIntent p = intent.getParcelableExtra("com.OBREBEX.mp3.extra.AUTOPLAY_INTENT");
                        if(p != null) {
                            try { p.send(); } catch(PendingIntent.CanceledException e) {}
                        }
                    }
                    // DOWNLOADED is sent in both branches. A key that FileDownloaderReceiver
                    // already removed from pendingUrls does not lower the count a second time.
                    boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled update sends no broadcast and only ends the pending download.
            if("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.OBREBEX.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An update error sends no broadcast either. It only ends the pending download, which
            // can end the foreground state.
            if("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.OBREBEX.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
