/*
 * Holds in a volatile static the playlist from the latest load or expand, whichever came last, so
 * that every thread reads the newest one.
 */
package com.velvavo.like;

/**
 * Takes the playlists that the PlaylistManager loads and expands, and keeps the latest.
 */
public class AudioService {
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
