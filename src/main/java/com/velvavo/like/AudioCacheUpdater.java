/*
 * Marks one item of a cache file as downloaded to a given path, then writes the whole map back to
 * that file. The work runs in the foreground on the IntentService worker thread. Where
 * AudioCacheService has a map registered under the name, that map is changed, so its status
 * listener hears of it. The answer is a SAVED or ERROR broadcast that carries the request's
 * extras.
 */
package com.velvavo.like;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY has been downloaded to PATH, and saves
 * that file. The broadcast carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioCacheSaver.goForeground(this);

        String filename = intent.getStringExtra("com.velvavo.like.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvavo.like.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "com.velvavo.like.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map registered under the name is the newest; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not registered, so the change lives only in the file; a
                // missing file throws FileNotFoundException and is reported as ERROR.
                map = AudioCacheMap.read(file);
            }
            // Each setter creates the item if KEY is new. The status is set last, so its listener
            // sees the path and flag already in place.
            map.setPath(key, intent.getStringExtra("com.velvavo.like.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written even when the registered map was used, so the file matches memory.
            map.write(file);
            action = "com.velvavo.like.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e) {
            // Reported as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
        stopForeground(true);
    }
}
