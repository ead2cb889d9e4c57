/*
 * An immutable playlist of metadata strings and an unmodifiable track list, with two helpers that
 * make one. PlaylistLoader writes a playlist and a timestamp to a private app file and reads them
 * back. PlaylistExpander builds a playlist from parallel arrays of track fields. Each helper has a
 * volatile state that another thread may set to CANCELLED, and load and build keep that CANCELLED
 * instead of overwriting it with their own end state.
 */
package com.velvavo.like;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. One is made by a PlaylistExpander, and stored in and read back from
 * the app's files by a PlaylistLoader.
 */
public class Playlist {
  public final String id, name, description, title, author, extra;
  public final List<Track> tracks;

  public static class Track {
    public final String file, title, description, trackType;

    Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  private Playlist(String id, String name, String description, String title, String author,
      String extra, List<Track> tracks) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.title = title;
    this.author = author;
    this.extra = extra;
    // The list is wrapped, not copied, so the caller must not change it afterwards; build passes a
    // fresh copy and load passes a list nothing else holds.
    this.tracks = Collections.unmodifiableList(tracks);
  }

  /**
   * The playlist that the loader has read; the loader is then DELIVERED.
   */
  public Playlist(PlaylistLoader loader, Context context, byte flags) {
    // The loader must hold a playlist, from load or from the one-argument constructor; a loader
    // with none makes this throw NullPointerException.
    this(loader.playlist.id, loader.playlist.name, loader.playlist.description,
        loader.playlist.title, loader.playlist.author, loader.playlist.extra, loader.playlist.tracks);
    // Set only after the fields are copied; PlaylistManager checks for DELIVERED when it decides
    // what to report.
    loader.state = PlaylistLoader.State.DELIVERED;
  }

  public static class PlaylistLoader {
    public enum State { INITIALISED, LOADING, LOADED, SAVING, SAVED, DELIVERED, CANCELLED }

    /**
     * Volatile because PlaylistManager can set it to CANCELLED from the main thread while load
     * runs on the worker.
     */
    public volatile State state = State.INITIALISED;
    /** When the playlist was saved, in milliseconds. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * A delivered loader is not finished: only a cancel finishes it.
     */
    public boolean isFinished() {
      return state == State.CANCELLED;
    }

    /**
     * Reads a long timestamp, six UTF strings in the order id, name, description, title, author,
     * extra, then an int count followed by four UTF strings per track. openFileInput throws
     * FileNotFoundException for a missing file. On any failure the state stays LOADING.
     */
    public void load(Context context, String filename) throws IOException {
      state = State.LOADING;
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
        timestamp = in.readLong();
        String id = in.readUTF(), name = in.readUTF(), description = in.readUTF(),
            title = in.readUTF(), author = in.readUTF(), extra = in.readUTF();
        List<Track> tracks = new ArrayList<Track>();
        for (int count = in.readInt(); count > 0; count--) {
          tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        playlist = new Playlist(id, name, description, title, author, extra, tracks);
      }
      // A state changed during the read, such as a CANCELLED set from another thread, is kept
      // rather than replaced by LOADED.
      if (state == State.LOADING) {
        state = State.LOADED;
      }
    }

    /**
     * Writes the layout that load reads and replaces any file of that name. The loader must hold a
     * playlist. After an IOException the state stays SAVING, and after success it becomes SAVED
     * even if it was cancelled during the write.
     */
    public void save(Context context, String filename) throws IOException {
      state = State.SAVING;
      timestamp = System.currentTimeMillis();
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
        out.writeLong(timestamp);
        for (String text : new String[] {playlist.id, playlist.name, playlist.description,
            playlist.title, playlist.author, playlist.extra}) {
          out.writeUTF(text);
        }
        out.writeInt(playlist.tracks.size());
        for (Track track : playlist.tracks) {
          out.writeUTF(track.file);
          out.writeUTF(track.title);
          out.writeUTF(track.description);
          out.writeUTF(track.trackType);
        }
      }
      state = State.SAVED;
    }
  }

  /**
   * The metadata fields are public and set by the caller before build. Tracks build up over
   * setItems calls.
   */
  public static class PlaylistExpander {
    public enum State { INITIALISED, EXPANDING, EXPANDED, CANCELLED }

    public volatile State state = State.INITIALISED;
    public String description = "", title = "", author = "", extra = "";
    private final String id, name;
    private final List<Track> tracks = new ArrayList<Track>();

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    /**
     * An expanded playlist is not finished: only a cancel finishes it.
     */
    public boolean isFinished() {
      return state == State.CANCELLED;
    }

    /**
     * The arrays run in step: track i is files[i], titles[i], descriptions[i], trackTypes[i].
     */
    public PlaylistExpander setItems(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      // Only the first call moves the state to EXPANDING. A cancelled expander stays CANCELLED but
      // still takes tracks.
      if (state == State.INITIALISED) {
        state = State.EXPANDING;
      }
      // The files array sets the count: with 3 files and 2 titles, index 2 throws
      // ArrayIndexOutOfBoundsException, while extra titles are ignored.
      for (int i = 0; i < files.length; i++) {
        tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      return this;
    }

    public Playlist build() {
      // A cancelled expander keeps CANCELLED but still returns a playlist; the caller checks
      // isFinished.
      if (state == State.EXPANDING) {
        state = State.EXPANDED;
      }
      // The copy keeps later setItems calls out of a playlist already built, so build may be
      // called more than once.
      return new Playlist(id, name, description, title, author, extra, new ArrayList<Track>(tracks));
    }
  }
}
