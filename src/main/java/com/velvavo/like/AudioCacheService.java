/*
 * Runs an Android service that holds the active audio cache map, starts audio downloads into it,
 * and coordinates loading and saving of cache files through separate loader, saver and updater
 * services. Requests arrive as start intents or as direct calls through the local binder. Results
 * come back as local broadcasts, which four inner receivers turn into status changes on the
 * current map and into this service's own AudioCache broadcasts. Maps are shared with the other
 * services through a static registry keyed by cache filename, and startSaving registers a map
 * there before starting the saver. A count of foreground slots, a set of pending download URIs and
 * the change and save timestamps tie these paths together: each started download raises the count
 * and its final broadcast lowers it, and at zero the current map is saved if it changed.
 */
package com.velvavo.like;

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

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Registry of cache maps shared by every instance and by static callers, keyed by cache
     * filename. putCacheMap creates it lazily as a ConcurrentHashMap, so getCacheMap returns null
     * until the first put.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;

    /**
     * Name of the private SharedPreferences file where markNotFound records cache files that were
     * merged away or reported missing.
     */
    private static final String PREFS_NAME            = "AudioCacheService";

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change only the
     * text and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that called startForegroundNotification and have not yet been released
     * by doneForeground; doneForeground never leaves it below zero.
     */
    private int foregroundCount;
    /**
     * URIs of downloads this service is waiting on. The set is kept null instead of empty, and
     * isPendingDownload treats null as nothing pending.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast for each status change on
     * the current map.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Filename of the cache the current map belongs to. It starts empty, is set by switchCache,
     * serves as the default for SAVE_CACHE and LOAD_CACHE, and tags outgoing download requests.
     */
    String currentCacheName           = "";
    /**
     * Name of the cache file a save is running for, or empty. While it is set, startSaving refuses
     * a second save of the same name.
     */
    private String savingFilename;
    /**
     * Name of the cache file a load is running for, or empty. startLoading uses it to skip a
     * duplicate load request.
     */
    private String loadingFilename;
    /**
     * Cache name to load once the running save ends. Each saver result starts that load and then
     * clears this field.
     */
    private String queuedSaveName = "";
    /**
     * Compared with lastSaveTime by hasChangedSinceSave. Both start at zero, so nothing counts as
     * changed until a status change or a load stamps this field.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Receives the results of deletions made by a map and turns them into DELETED or ERROR
     * broadcasts. The error text is built from a string resource that includes the target path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getResources().getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener must be declared above this line or
     * the map would get a null listener. This map exists before onCreate, which replaces it only
     * when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Installed on every map that becomes current. Stamping lastChangeTime here makes
     * hasChangedSinceSave true, so any status change leads to a save at the next doneForeground or
     * onDestroy.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    // Broadcast Receivers //

    /**
     * To handle broadcasts from the FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receive a local broadcast
         * @param context The application context
         * @param intent The broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the cache that is current now. A missing
            // tag never matches, so such broadcasts are applied only if the URI is already in the
            // current map.
            boolean useCurrent = (cacheFilename != null &&
                                    cacheFilename.equals(currentCacheName));

            if ("com.velvavo.like.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The download is in progress.
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
                // DOWNLOADING also adds the URI to the pending set. As a result, its final
                // DOWNLOADED, CANCELLED or ERROR broadcast will call doneForeground even when the
                // tag names another cache.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (useCurrent || currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.velvavo.like.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.velvavo.like.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The download has finished.
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (useCurrent || currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.velvavo.like.extra.TO_PATH");
                    currentMap.setDownloaded(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay fires the PendingIntent carried through from download(). A
                    // cancelled PendingIntent is ignored, so the rest of the completion handling
                    // still runs.
                    boolean autoplay = intent.getBooleanExtra("com.velvavo.like.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvavo.like.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }
                    // Decided before removePendingDownload, because removal makes
                    // isPendingDownload false. The foreground slot is released only for downloads
                    // of the current cache or ones marked pending here.
                    boolean cleanup = useCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (cleanup) {
                        doneForeground();
                    }
                }
                // Runs whether or not the URI was in the current map. A download tagged with
                // another cache name is handed to the AudioCacheUpdater service with action
                // SET_DOWNLOADED, and AudioCacheUpdaterReceiver handles that service's SAVED,
                // CANCELLED or ERROR broadcasts.
                if (!useCurrent) {
                    // Record the download in the cache file it belongs to.
                    String toPath = intent.getStringExtra("com.velvavo.like.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() &&
                        fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.velvavo.like.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras are copied first, so any autoplay settings
                            // travel with the request. The three puts that follow overwrite any
                            // keys of the same name.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.velvavo.like.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.velvavo.like.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.velvavo.like.extra.PATH", toPath);
                        // ContextCompat.startForegroundService calls startForegroundService on
                        // Android O and later and startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // This chain is separate from the DOWNLOADED check above. An action matches only one
            // of them, so at most one branch runs per broadcast.
            if ("com.velvavo.like.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The download is in progress and providing an update.
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (useCurrent || currentMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.velvavo.like.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.velvavo.like.extra.TOTAL_BYTES", 0);
                    String filename = "";

                    // Only the last path segment is shown. For toPath "/cache/audio/a.mp3" the
                    // last '/' is at index 12, so the text becomes "a.mp3". A path with only
                    // backslashes is split on '\' instead, and a bare name is shown unchanged.
                    String toPath = intent.getStringExtra("com.velvavo.like.extra.TO_PATH");
                    if (toPath != null) {
                        filename = toPath;
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = toPath.substring(pos+1);
                        }
                    }

                    // Progress goes on the shared builder, with totalBytes as the maximum and
                    // progressBytes as the value. When the extras are missing, both default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same notification id as startForeground, so it updates the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.velvavo.like.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
                if (((fromUri != null) && (fromUri.length() > 0)) &&
                    (useCurrent || currentMap.hasItem(fromUri))) {
                    // Cancellation releases the foreground slot under the same rule as DOWNLOADED
                    // but sends no AudioCache broadcast for the URI.
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean cleanup = useCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    if (cleanup) {
                        doneForeground();
                    }
                }
            }
            else if ("com.velvavo.like.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
                if (((fromUri != null) && (fromUri.length() > 0)) &&
                    (useCurrent || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.velvavo.like.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.velvavo.like.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                    boolean cleanup = useCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    if (cleanup) {
                        doneForeground();
                    }
                }
            }
        }
    }

    /**
     * To handle broadcasts from the AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receive a local broadcast
         * @param context The application context
         * @param intent The broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.like.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                // Results for any name other than savingFilename are ignored, so a late broadcast
                // from an earlier save cannot clear the marker of the running one.
                if ((cacheFilename != null) && (cacheFilename.equals(savingFilename))) {
                    // Stamping lastSaveTime makes hasChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFilename);
                    savingFilename = "";
                    // A load queued behind this save starts only now. All three saver outcomes do
                    // the same, so the queue drains whether the save succeeded, was cancelled or
                    // failed.
                    if ((queuedSaveName != null) && (queuedSaveName.length() > 0)) {
                        startLoading(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            }
            else if ("com.velvavo.like.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(savingFilename))) {
                    broadcastCancelled(cacheFilename);
                    savingFilename = "";
                    if ((queuedSaveName != null) && (queuedSaveName.length() > 0)) {
                        startLoading(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            }
            else if ("com.velvavo.like.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedSaveName != null) && (queuedSaveName.length() > 0)) {
                        startLoading(queuedSaveName);
                        queuedSaveName = "";
                    }
                }
            }
        }
    }

    /**
     * To handle broadcasts from the AudioCacheLoader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receive a local broadcast
         * @param context The application context
         * @param intent The broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.like.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.length() > 0)) {
                    // MERGE_AND_DELETE loads fold another cache file into the current one. merge
                    // is called on the loaded map, taken from the static registry, with the
                    // current map as argument. The loaded map then becomes current under
                    // currentCacheName, and its file is deleted and marked not found. If the
                    // registry holds no map for that name, the broadcast has no further effect.
                    if (intent.getBooleanExtra("com.velvavo.like.extra.MERGE_AND_DELETE", false)) {
                        if ((cacheFilename != null) && (cacheFilename.length() > 0) &&
                            !cacheFilename.equals(currentCacheName)) {
                            // Merge the loaded data with the current and delete the file.
                            AudioCacheMap map = getCacheMap(cacheFilename);

                            if (map != null) {
                                // Listeners are moved onto the loaded map before it becomes
                                // current, so later status changes and deletions still reach this
                                // service.
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != currentMap) {
                                    if (currentMap != null) {
                                        map.merge(currentMap);
                                    }
                                }
                                currentMap = map;
                                // Add the new map to the cache list using the current filename.
                                putCacheMap(currentCacheName, currentMap);

                                // Delete the file.
                                File file = getFileStreamPath(cacheFilename);
                                String path = file.getAbsolutePath();
                                // The deletion result is not used. markNotFound records the name
                                // in preferences whether or not the file existed.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean succeeded) {
                                            // The result is not needed here.
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, cacheFilename);

                                // Clean up.
                                if ((cacheFilename != null) && (cacheFilename.length() > 0) &&
                                    (audioCacheMaps != null)) {
                                    // The old name is dropped from the registry because the map is
                                    // now registered under currentCacheName.
                                    audioCacheMaps.remove(cacheFilename);
                                }

                                // Stamped so hasChangedSinceSave is true and the merged map is
                                // written back at the next save point.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFilename);
                                return;
                            } // Else continue on.
                        }
                    }
                    else if (cacheFilename.equals(currentCacheName)) {
                        // The loaded name is already current, so switchCache swaps in the map
                        // registered for it and merges the map that was in use into it.
                        switchCache(cacheFilename, true);

                        // See if it was queued.
                        if (cacheFilename.equals(queuedSaveName)) {
                            queuedSaveName = "";
                        }

                        // A finished load counts as a change, so the loaded map is saved at the
                        // next save point even if nothing else changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                        loadingFilename = "";
                    }
                    else if (cacheFilename.equals(loadingFilename)) {
                        // Not applied, but the file may be loaded again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.velvavo.like.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                // As in the saver receiver, only the outcome of the running load is acted on.
                if ((cacheFilename != null) && (cacheFilename.equals(loadingFilename))) {
                    broadcastCancelled(cacheFilename);
                    loadingFilename = "";
                }
            }
            else if ("com.velvavo.like.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                // Not really an error in some merge cases.
                if (intent.getBooleanExtra("com.velvavo.like.extra.MERGE_AND_DELETE", false)) {
                    // For a merge source, a missing file is only recorded in preferences. There is
                    // no error broadcast and loadingFilename is left unchanged.
                    markNotFound(AudioCacheService.this, cacheFilename);
                }
                else if ((cacheFilename != null) && (cacheFilename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.velvavo.like.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
                // Failed merge loads are passed over silently. Only the running non-merge load
                // reports an error and clears loadingFilename.
                if (intent.getBooleanExtra("com.velvavo.like.extra.MERGE_AND_DELETE", false)) {
                    // Okay.
                }
                else if ((cacheFilename != null) && (cacheFilename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * To handle broadcasts from the AudioCacheUpdater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receive a local broadcast
         * @param context The application context
         * @param intent The broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.like.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports with KEY, the source URI, and PATH, the same extras that
                // were set when the request was forwarded.
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.velvavo.like.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvavo.like.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvavo.like.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases, but the foreground slot is released
                    // only when the URI was still pending here.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        doneForeground();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.velvavo.like.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.KEY");
                // Cancellations and errors from the updater only release the slot; no AudioCache
                // broadcast is sent.
                if (((fromUri != null) && (fromUri.length() > 0)) && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    doneForeground();
                }
            }
            else if ("com.velvavo.like.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvavo.like.extra.KEY");
                if (((fromUri != null) && (fromUri.length() > 0)) && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    doneForeground();
                }
            }
        }
    }

    // Service //

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, and clients call the public
        // methods through it.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because the receivers registered below and every broadcast method use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id "audio_cache" must match the
        // one given to the builder in getNotificationBuilder. Low importance with lights,
        // vibration and badge off keeps download progress quiet, and the channel is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // An existing usable map is kept. In both cases the status listener is attached here,
        // because the field initializer sets only the map listener.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice on the same instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.like.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvavo.like.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvavo.like.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvavo.like.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvavo.like.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.like.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvavo.like.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvavo.like.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFilename, so no stale name blocks
                // startSaving.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.like.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvavo.like.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvavo.like.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvavo.like.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.like.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvavo.like.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvavo.like.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast is handled while the map is
        // being detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final save below pass the same-name check in
            // startSaving.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before currentMap is cleared, because startSaving needs the map
        // and registers it in the static registry, which outlives this instance.
        saveCurrentIfChanged();

        if (currentMap != null) {
            // Listeners are detached because the map can stay in the static registry after this
            // service is destroyed. Its callbacks would otherwise still call into this instance.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name. START only brings the service up, and SET_ITEM is
        // accepted but ignored.
        String action = intent.getAction();
        if (action.equals("com.velvavo.like.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.velvavo.like.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentCacheName. If both are empty,
            // saveCache is still called, and startSaving ignores the empty name.
            if (((cacheFilename == null) || (cacheFilename.length() == 0)) &&
                (currentCacheName != null) && (currentCacheName.length() > 0)) {
                cacheFilename = currentCacheName;
            }
            // With ONLY_IF_CHANGED, a save happens only when a change came after the last
            // completed save. For example, lastChangeTime 5000 with lastSaveTime 4000 saves; 4000
            // with 5000 does not.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvavo.like.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasChangedSinceSave()) {
                saveCache(cacheFilename);
            }
        }
        else if (action.equals("com.velvavo.like.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
            if (((cacheFilename == null) || (cacheFilename.length() == 0)) &&
                (currentCacheName != null) && (currentCacheName.length() > 0)) {
                cacheFilename = currentCacheName;
            }
            // startLoading ignores an empty name and any name already being loaded.
            startLoading(cacheFilename);
        }
        else if (action.equals("com.velvavo.like.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        }
        else if (action.equals("com.velvavo.like.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvavo.like.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvavo.like.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvavo.like.extra.AUTOPLAY_INTENT");
            // The result of download() is not returned to the sender; the outcome arrives as
            // broadcasts instead.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.velvavo.like.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velvavo.like.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    // Private Content //

    // Foreground //

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps one entry per URI. A DOWNLOADING broadcast that adds a URI already
            // added by download() therefore does not duplicate it.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void startForegroundNotification(Notification notification) {
        // Every call raises the count, while startForeground with the same id replaces the
        // notification. One notification therefore covers any number of downloads.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Set back to null when empty, keeping the null-for-none convention that
            // addPendingDownload and isPendingDownload rely on.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentCacheName. startSaving does nothing if that name is empty or a
            // save of it is already running.
            startSaving(currentCacheName, currentMap);
        }
    }

    private void doneForeground() {
        // For example, two downloads raise the count to 2. The first release leaves 1 and keeps
        // the notification. The second reaches 0, saves the map if it changed, and removes the
        // notification with stopForeground(true). Clamping at zero keeps extra releases from
        // driving the count negative.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    // Broadcasts //

    final void broadcastError() {
        // Sends ERROR with an empty FILE extra when no detail is known.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, this puts the text in ERROR_MESSAGE and the item in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.velvavo.like.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.velvavo.like.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.velvavo.like.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.velvavo.like.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvavo.like.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvavo.like.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.velvavo.like.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Implementation //

    static int getDefaultCacheSize() {
        // Size argument passed to every AudioCacheMap this service creates.
        return 1024;
    }

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.velvavo.like.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers can recover it with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.velvavo.like.extra.STATUS", status.name());
        intent.putExtra("com.velvavo.like.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond as a save counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records "notfound_" plus the name as true in private preferences. Null or empty names are
     * skipped, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoading(String filename) {
        // loadingFilename is set before the loader starts, so repeated requests for the same name
        // are dropped until a loader result clears it. A request for a different name overwrites
        // it.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvavo.like.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // See if it was queued.
            if (filename.equals(queuedSaveName)) {
                queuedSaveName = "";
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Registers the map under the filename before starting the saver, so getCacheMap(filename)
        // returns this map while the save runs. A null map or an empty name is ignored.
        if ((filename != null) && (filename.length() > 0) &&
            (map != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.velvavo.like.extra.FILENAME", filename);
            savingFilename = filename;
            // Started as a foreground service request. On Android O and later, this requires the
            // started service to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Created on first use with the channel id from onCreate. It is ongoing, so it cannot
            // be swiped away, and alert-once, so progress updates do not alert repeatedly.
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

    // Internal Interface //

    public static void putCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null map removes the entry, so putCacheMap(name,
        // null) unregisters that cache.
        if ((cacheFilename != null) && (cacheFilename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(cacheFilename, cacheMap);
                }
                else {
                    audioCacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFilename) {
        AudioCacheMap result = null;

        // Returns null for an empty name, before the registry exists, or when nothing is
        // registered under the name.
        if ((cacheFilename != null) && (cacheFilename.length() > 0) && (audioCacheMaps != null)) {
            result = audioCacheMaps.get(cacheFilename);
        }
        return result;
    }

    // Public Content //

    // Cache //

    final void switchCache(String cacheFilename, boolean allowMerges) {
        // With no registered map, a fresh empty map is registered, becomes current, and a load of
        // the file is requested. When the loader's LOADED broadcast for this name comes back, this
        // method runs again and uses whatever map the registry holds then.
        AudioCacheMap map = getCacheMap(cacheFilename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            putCacheMap(cacheFilename, currentMap);
            startLoading(cacheFilename);
        }
        else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // With merges allowed, the outgoing current map is merged into the incoming one, and a
            // map is never merged with itself.
            if (allowMerges) {
                // Merge them.
                if (currentMap != null) {
                    if (map != currentMap) {
                        map.merge(currentMap);
                    }
                }
            }
            currentMap = map;
        }
        // Set in both branches right after the map, so the name and the map change together.
        currentCacheName = cacheFilename;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getDirectory();
        }
        return result;
    }

    final void saveCache(String cacheFilename) {
        startSaving(cacheFilename, currentMap);
    }

    /**
     * These accessors read or change only the current map. They fall back to false, an empty
     * string or CacheItem.empty() when there is none, which is the case after onDestroy.
     */
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.hasItem(fromUri);
        }
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (currentMap != null) {
            result = currentMap.getItem(fromUri);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final void setItemFlag(String fromUri, boolean flagged) {
        if (currentMap != null) {
            // The flag set here is the map's downloaded flag.
            currentMap.setDownloaded(fromUri, flagged);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentMap != null) {
            currentMap.setSize(fromUri, size);
        }
    }

    public final void setItemStatusWithSize(String fromUri, int size, CacheItem.Status statusCode) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(fromUri, size, statusCode);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status statusCode) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, statusCode);
        }
    }

    public final boolean isItemCached(String fromUri) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.isCached(fromUri);
        }
        return result;
    }

    public final String getItemPath(String fromUri) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getPath(fromUri);
        }
        return result;
    }

    /**
     * Return the download path for an item.
     * @param fromUri The URI it came from or a universal name for the item.
     * @return The file path, or an empty string if there is no current cache.
     */
    public final String getItemDownloadPath(String fromUri) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getDownloadPath(fromUri);
        }
        return result;
    }

    final boolean isPendingDownload(String fromUri) {
        // Returns false when nothing is pending or the URI is null.
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    public final boolean downloadItem(String fromUri) {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Verify that it isn't already in the process of downloading.
        if (isPendingDownload(fromUri)) {
            // A download already in flight counts as success and is not started again, even with
            // overwrite set.
            return true;
        }

        boolean result = false;
        if (currentMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                String filename = "";
                // overwrite skips the cache check, so the file is fetched again even when it is
                // present.
                boolean isCached = ((!overwrite) && currentMap.isCached(fromUri));

                if (isCached) {
                    filename = currentMap.getPath(fromUri);
                }
                // A cached entry counts only if its file still exists on disk. An entry whose file
                // is gone falls through to a new download.
                if (isCached && (new File(filename)).exists()) {
                    result = true;
                    // Mark it as ready.
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                }
                else if (ConnectivityUtils.isOnline()) {
                    // Online but not available or needs updating.

                    // Mark it as being downloaded.
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // If the directory doesn't exist, create it.
                    (new File(currentMap.getDirectory())).mkdirs();

                    // A new download path is created and stored before the request is sent, so
                    // getItemPath returns it while the download runs.
                    String downloadPath = currentMap.createDownloadPath(fromUri);

                    // Store the info in case it is needed.
                    currentMap.setPath(fromUri, downloadPath);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.velvavo.like.extra.FROM_URI", fromUri);
                    intent.putExtra("com.velvavo.like.extra.TO_PATH", currentMap.getPath(fromUri));
                    intent.putExtra("com.velvavo.like.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.velvavo.like.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current cache name. The receiver compares the tag
                    // on return to tell downloads for this cache from ones for a cache that was
                    // switched away from.
                    intent.putExtra("com.velvavo.like.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.velvavo.like.extra.TIMESTAMP", timestamp);

                    if (autoplayIntent != null) {
                        intent.putExtra("com.velvavo.like.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.velvavo.like.extra.OVERWRITE", false);

                    // Lists text/html as a MIME type the downloader is told not to accept.
                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.velvavo.like.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    // Only a download that starts the downloader takes a foreground slot; its
                    // DOWNLOADED, CANCELLED or ERROR broadcast gives the slot back.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The foreground slot is taken before the downloader is started. The URI is
                    // added to the pending set only after the request has been sent.
                    startForegroundNotification(notification);
                    startService(intent);

                    // Mark it as now pending.
                    result = true;
                    addPendingDownload(fromUri);
                }
            }
        }
        // The result is false when there is no map, the URI is empty, or the item needs
        // downloading while the device is offline.
        return result;
    }

    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        if (currentMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Deletion is attempted only while online and only for an item the map reports as
                // cached. Otherwise nothing changes and false is returned.
                if (ConnectivityUtils.isOnline() && currentMap.isCached(fromUri)) {
                    final String path = currentMap.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        boolean exists = (new File(path)).exists();
                        if (exists) {
                            final String filename = fromUri;
                            // Captured so the callback updates the map that was current when the
                            // delete was requested, even if currentMap is switched before the
                            // delete finishes.
                            final AudioCacheMap map = currentMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onDeleteResult(boolean succeeded) {
                                    if (succeeded) {
                                        // Mark it as deleted.
                                        map.setDownloaded(filename, false/*not downloaded*/);
                                        map.setStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getResources().getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // Mark it as deleted.
                            currentMap.setDownloaded(fromUri, false/*not downloaded*/);
                            // A file that is already gone is treated as deleted at once, without a
                            // DELETED broadcast.
                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    // True means the request was accepted. For an existing file, the outcome
                    // arrives later as a DELETED or ERROR broadcast.
                    result = true;
                }
            }
        }
        return result;
    }
}
