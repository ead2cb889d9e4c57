/*
 * Keeps the items of one audio cache in an access-ordered LinkedHashMap keyed by source URI, and
 * guards every item access with the map's own monitor. Reads through getItem never add an entry.
 * Every setter goes through itemFor, which stores a blank CacheItem for an unknown URI, so a set
 * can push the map over its limit and evict the least recently used item, deleting its downloaded
 * file. merge combines two maps. write and read move a map to and from the binary file that the
 * saver, loader and updater services share.
 */
package com.velvavo.like;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI they come from. It holds at most the size it is
 * given: one more drops the least recently used item and deletes its file.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean succeeded);
    }

    /**
     * With a limit of 0, any item put here is evicted by that same put, so EMPTY stays empty; it
     * has no map listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapListener mapListener;
    /**
     * Called from setStatus while that call still holds this map's lock.
     */
    public AudioCacheManager.StatusListener statusListener;

    /**
     * Guarded by this object's monitor; merge locks the other map, copies it and releases it
     * before locking this one, so the two locks are never held together.
     */
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int maxSize, MapListener mapListener) {
        this.mapListener = mapListener;
        // Access order puts the least recently used item first.
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
                // Runs after every put. With a limit of 2, putting a third URI makes the size 3,
                // so the eldest entry, the one least recently read or written, is removed and its
                // file deleted. A limit of 0 or less removes each new entry at once.
                boolean result = (size() > maxSize);
                if (result) {
                    // Runs inside the put, so the map listener is called in the middle of the
                    // caller's set, merge or read.
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return result;
            }
        };
    }

    /**
     * Acts only on items that are downloaded and have a path; for any other item it neither
     * touches the disk nor calls the listener.
     */
    private void deleteFile(String fromUri, CacheItem item) {
        if (isCached(item)) {
            File file = new File(item.path);
            // A file that is already gone counts as success: delete gives false, exists gives
            // false, so succeeded is true.
            boolean succeeded = file.delete() || !file.exists();
            if (mapListener != null) {
                mapListener.onFileDeleted(fromUri, item.path, succeeded);
            }
        }
    }

    private static boolean isCached(CacheItem item) {
        return item.downloaded && (item.path.length() > 0);
    }

    /**
     * Not synchronized itself: the setters call it under the lock, and read calls it on a map no
     * other thread has yet. Its get counts as an access and moves the item to the end of the
     * eviction order.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // With a limit of 1 or more this put can evict only an older item, never the one just
            // added.
            items.put(fromUri, item);
        }
        return item;
    }

    public final synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * An unknown URI gives a fresh blank item that is not stored, so changes to it never reach the
     * map. A known URI gives the stored object itself, and the hit delays that item's eviction.
     */
    public final synchronized CacheItem getItem(String fromUri) {
        CacheItem result = items.get(fromUri);
        if (result == null) {
            result = CacheItem.empty();
        }
        return result;
    }

    public final synchronized void setStatus(String fromUri, CacheItem.Status status) {
        itemFor(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * The size is set first, so the item already holds it when the status listener is told; the
     * lock is re-entrant, so the nested call does not block.
     */
    public final synchronized void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        itemFor(fromUri).size = size;
        setStatus(fromUri, status);
    }

    public final synchronized void setSize(String fromUri, int size) {
        itemFor(fromUri).size = size;
    }

    public final synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    public final synchronized void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    /**
     * An unknown URI gives the blank item's empty path.
     */
    public final synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public final synchronized boolean isCached(String fromUri) {
        return isCached(getItem(fromUri));
    }

    /**
     * The map is made before its service has a Context, so the directory comes from Environment.
     */
    public final String getDirectory() {
        return (new File(Environment.getExternalStorageDirectory(), "AudioCache")).getAbsolutePath();
    }

    /**
     * A file of the directory, named from the URI, that does not exist yet.
     */
    public final String createDownloadPath(String fromUri) {
        // For a URI ending in song.mp3, if song.mp3 exists the next names tried are 1_song.mp3,
        // 2_song.mp3 and so on. A URI with no last segment is named audio. Nothing is created on
        // disk.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int count = 1; file.exists(); count++) {
            // Each try puts the count before the bare name, not before the previous try.
            file = new File(getDirectory(), count + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * The item's path, or the path that a download of it would be given now.
     */
    public final synchronized String getDownloadPath(String fromUri) {
        String result = getPath(fromUri);
        // An empty path marks an item that has no file yet.
        if (result.length() == 0) {
            result = createDownloadPath(fromUri);
        }
        return result;
    }

    /**
     * Takes in the other map's items. Where both hold one, the other's replaces this one's unless
     * only this one is cached, so no downloaded file is lost track of.
     */
    public final void merge(AudioCacheMap other) {
        Map<String,CacheItem> others;
        synchronized (other) {
            // The copy constructor walks the entries without get, so this copy does not change the
            // other map's eviction order.
            others = new LinkedHashMap<String,CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String,CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                CacheItem otherItem = entry.getValue();
                // If this map holds the item as downloaded with a path and the other's copy is not
                // downloaded, this one is kept. In every other case a new CacheItem with the
                // other's fields replaces it, so the two maps never share an item object. A put of
                // a new URI here can evict this map's oldest item.
                if ((item == null) || !isCached(item) || isCached(otherItem)) {
                    item = new CacheItem();
                    item.path = otherItem.path;
                    item.size = otherItem.size;
                    item.downloaded = otherItem.downloaded;
                    item.status = otherItem.status;
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    // The file format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share. //

    final synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The layout is an int count, then for each item its URI, path, size, downloaded flag
            // and status name. Items go in access order, least recently used first, and the lock
            // keeps the map from changing mid-write. writeUTF throws on a null URI or path.
            out.writeInt(items.size());
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
            }
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        // Uses the default size and no map listener. Items come back in saved order, so the item
        // that was first to go before saving is again the first to go.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of 0 or less reads no items. If the file holds more items than the limit,
            // the earliest ones are evicted during the read, and their downloaded files are
            // deleted like any other eviction.
            for (int count = in.readInt(); count > 0; count--) {
                String fromUri = in.readUTF();
                CacheItem item = map.itemFor(fromUri);
                item.path = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException, not IOException, for a name that is no
                // Status constant.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
