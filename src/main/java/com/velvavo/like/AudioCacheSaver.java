/*
 * Writes the cache map registered under FILENAME to the app's private file of that name. The work
 * runs on the IntentService worker thread, with the service in the foreground for as long as it
 * takes. It answers with a SAVED or ERROR local broadcast that carries the request's extras, and a
 * name with no registered map is reported as ERROR without touching the file.
 */
package com.velvavo.like;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so they must go into the
     * foreground.
     */
    static void goForeground(Service service) {
        // Posts a notification with the system sync icon and no text on the audio_cache channel;
        // the updater uses the same id and channel.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent returns before goForeground, so the service never enters the
            // foreground for it.
            return;
        }
        goForeground(this);

        String filename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.velvavo.like.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = "com.velvavo.like.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                // Reported as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
        // Runs on every path past the null check, after the broadcast, and removes the
        // notification.
        stopForeground(true);
    }
}
