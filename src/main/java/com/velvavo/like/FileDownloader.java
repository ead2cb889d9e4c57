/*
 * Downloads one URL per request into a local file on the IntentService worker thread. It first
 * sends DOWNLOADING, then a PROGRESS broadcast after each chunk, and ends with DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast is built by result, which copies the request's extras, so a
 * receiver can match it to its download; the cache services answer with result too. onDestroy sets
 * the volatile stopped flag, and the copy loop polls it between chunks.
 */
package com.velvavo.like;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports each step as a local broadcast that carries
 * the request's extras back.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by onDestroy on the main thread and read by the copy loop on the worker; nothing
     * here clears it.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is stopped ends as CANCELLED.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.velvavo.like.extra.TO_PATH"));
        // Sent before any network work, so a receiver can mark the item as downloading even if the
        // connection then fails.
        localBroadcastManager.sendBroadcast(result("com.velvavo.like.FileDownloader.broadcast.DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            // openConnection does not connect; getResponseCode below sends the request and waits
            // for the answer.
            connection = (HttpURLConnection)(new URL(intent.getStringExtra("com.velvavo.like.extra.FROM_URI"))).openConnection();
            String acceptHeader = intent.getStringExtra("com.velvavo.like.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velvavo.like.extra.UNACCEPTABLE_MIME_TYPES");

            // Any code other than 200, such as 206 or 404, is an error whose message is like HTTP
            // 404 Not Found.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            else if ((mimeType != null) && (unacceptableMimeTypes != null) &&
                     unacceptableMimeTypes.contains(mimeType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
            }
            else {
                // This is -1 when the server sends no length, and receivers get that value
                // unchanged as TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // FileOutputStream overwrites any existing file at TO_PATH. Both streams are
                // closed before the stopped check, so the file can be deleted afterwards.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // The loop ends when read returns -1 at end of stream, or at the next chunk
                    // after a stop.
                    for (int count = in.read(buffer); (count >= 0) && !stopped; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // One broadcast per read, so how many are sent depends on how the stream
                        // delivers chunks of up to 65536 bytes.
                        localBroadcastManager.sendBroadcast(result("com.velvavo.like.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.velvavo.like.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.velvavo.like.extra.TOTAL_BYTES", totalBytes));
                    }
                }
                if (stopped) {
                    // The partial file is removed before CANCELLED is sent.
                    file.delete();
                    localBroadcastManager.sendBroadcast(result("com.velvavo.like.FileDownloader.broadcast.CANCELLED", intent));
                }
                else {
                    localBroadcastManager.sendBroadcast(result("com.velvavo.like.FileDownloader.broadcast.DOWNLOADED", intent));
                }
            }
        }
        catch (IOException e) {
            // Any IOException, even one thrown before the output stream opened, deletes whatever
            // is at TO_PATH and reports the exception text.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the error ones.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        localBroadcastManager.sendBroadcast(result("com.velvavo.like.FileDownloader.broadcast.ERROR", request)
                .putExtra("com.velvavo.like.extra.ERROR_MESSAGE", message));
    }

    /**
     * A broadcast of the result of a request that carries the request's extras back.
     */
    static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // Since the intent carries a category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so later putExtra calls add to the reply without
        // changing the request.
        intent.putExtras(request);
        return intent;
    }
}
