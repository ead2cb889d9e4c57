/*
 * Loads a saved cache file into an AudioCacheMap on the IntentService worker thread and registers
 * it with AudioCacheService under the file's own name. It then sends a local broadcast whose
 * action is LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the request's extras, so a
 * receiver can tell which file the answer is for.
 */
package com.velvavo.like;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME and registers its map with AudioCacheService under that
 * name. The broadcast carries the request's extras back, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velvavo.like.extra.FILENAME");
        String action;
        try {
            // putCacheMap is reached only when read returns, so a failed read registers nothing.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            action = "com.velvavo.like.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            action = "com.velvavo.like.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            action = "com.velvavo.like.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
    }
}
