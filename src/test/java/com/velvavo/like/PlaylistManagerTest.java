/*
 * Drives the PlaylistManager IntentService directly with SAVE, LOAD, EXPAND and CANCEL intents and
 * checks the broadcasts it sends, the status it stores and the playlist it leaves as current.
 * handle() runs one intent synchronously through onHandleIntent and then idles the main looper, so
 * the resulting broadcasts have arrived before the assertions. The current playlist and
 * AudioService.playlist are static, so setUp clears both, and saved() writes a playlist to disk
 * and then clears it again, so a later load starts from nothing.
 */
package com.velvavo.like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action names are this prefix plus "action." and the name, and broadcast names are it plus
   * "broadcast." and the name.
   */
  private static final String MANAGER = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.";
  private static final String EXTRA = "com.velvavo.like.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each broadcast is recorded as its name without the prefix, followed by its STATUS extra if
   * present, as in "broadcast.ERROR ERROR_SAVING".
   */
  private final List<String> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      broadcasts.add(intent.getAction().substring(MANAGER.length()) + (status == null ? "" : " " + status));
    }
  };

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(MANAGER + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Clearing the static playlists keeps a playlist left by an earlier test from satisfying a
    // SAVE or EXPAND in this one.
    PlaylistManager.setCurrentPlaylist(null);
    AudioService.playlist = null;
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  private static Intent action(String name) {
    return new Intent(MANAGER + "action." + name);
  }

  private void handle(Intent intent) {
    Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private PlaylistStatus status() {
    // Reads the status the manager last stored for the app, which outlives the broadcasts and can
    // be checked after them.
    return PlaylistManager.readStatus(app);
  }

  /**
   * A one-track playlist built through the expander, with id "favourites" plus a title and author
   * that later checks look for after loading and expanding.
   */
  private static Playlist playlist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("favourites", "Favourites");
    expander.title = "My favourites";
    expander.author = "Me";
    return expander.setItems(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
  }

  private void saved(String filename) {
    PlaylistManager.setCurrentPlaylist(playlist());
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
    PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * Reduces each track to one string of file, title, description and type, so whole track lists
   * compare with a single assertion.
   */
  private static List<String> files(Playlist playlist) {
    List<String> result = new ArrayList<>();
    for (Playlist.Track track : playlist.tracks) {
      result.add(track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }
    return result;
  }

  @Test
  public void saveWritesTheCurrentPlaylistAndNeedsOneAndAFilename() {
    saved("favourites.playlist");
    assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"), broadcasts);
    assertEquals(PlaylistStatus.SAVED, status());

    broadcasts.clear();
    // With no current playlist the save fails, and the check at the end shows that no file is
    // written.
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
    PlaylistManager.setCurrentPlaylist(playlist());
    // With a current playlist but no FILENAME the save fails too, so both broadcasts report
    // ERROR_SAVING.
    handle(action("SAVE"));
    assertEquals(Arrays.asList("broadcast.ERROR ERROR_SAVING", "broadcast.ERROR ERROR_SAVING"), broadcasts);
    assertFalse(app.getFileStreamPath("none.playlist").exists());
  }

  @Test
  public void loadReadsASavedPlaylistAndReportsStaleMissingAndUnnamedFiles() throws Exception {
    saved("favourites.playlist");
    broadcasts.clear();

    handle(PlaylistManager.createLoadIntent(app, "favourites.playlist"));
    assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), broadcasts);
    assertEquals(PlaylistStatus.FRESH, status());
    assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    Playlist loaded = PlaylistManager.getCurrentPlaylist();
    // A load also makes the loaded playlist the player's, so the very same object is shared by
    // both.
    assertSame(loaded, AudioService.playlist);
    assertEquals("favourites", loaded.id);
    assertEquals("My favourites", loaded.title);
    assertEquals(Arrays.asList("a.mp3 A First audio"), files(loaded));

    broadcasts.clear();
    // Waiting 20 milliseconds makes the saved file older than the 10 millisecond maximum age
    // passed next, so that load is refused as STALE.
    Thread.sleep(20);
    handle(action("LOAD").putExtra(EXTRA + "FILENAME", "favourites.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    // A filename with no file gives NOT_FOUND, and a LOAD with no filename at all gives an ERROR
    // with ERROR_LOADING.
    handle(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
    handle(action("LOAD"));
    assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE", "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
        "broadcast.ERROR ERROR_LOADING"), broadcasts);
  }

  @Test
  public void expandTakesTheTracksFromTheArraysAndSavesWhenAsked() {
    PlaylistManager.setCurrentPlaylist(playlist());
    // The four resource arrays replace the single track with two, while the playlist's id and
    // author carry over; SAVE_AFTER_EXPANDING then writes it, so the stored status ends as SAVED.
    handle(action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "FILENAME", "expanded.playlist")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), broadcasts);
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, AudioService.playlist);
    assertEquals("favourites", expanded.id);
    assertEquals("Me", expanded.author);
    assertEquals(Arrays.asList("track_1.mp3 Track 1 The first track audio", "track_2.mp3 Track 2 The second track audio"),
        files(expanded));

    broadcasts.clear();
    // Loading the file just written gives back the same tracks, which shows that the save ran
    // after the expansion.
    handle(PlaylistManager.createLoadIntent(app, "expanded.playlist"));
    assertEquals(files(expanded), files(PlaylistManager.getCurrentPlaylist()));

    broadcasts.clear();
    PlaylistManager.setCurrentPlaylist(null);
    // EXPAND with no current playlist fails with ERROR_EXPANDING.
    handle(action("EXPAND"));
    assertEquals(Arrays.asList("broadcast.ERROR ERROR_EXPANDING"), broadcasts);
  }

  @Test
  public void afterACancelLoadAndExpandAreReportedCancelled() {
    saved("favourites.playlist");
    broadcasts.clear();
    // As the host does: every intent reaches onStartCommand, and the ones after the CANCEL reach
    // the same instance's worker.
    PlaylistManager manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
    // The CANCEL passes only through onStartCommand, as the host delivers it, and marks the work
    // handled afterwards by this same instance as cancelled.
    manager.onStartCommand(action("CANCEL"), 0, 1);

    manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "favourites.playlist"));
    // The cancelled status is already stored before the looper idles, while the broadcasts
    // reporting it arrive only at the idle below.
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    // A current playlist is set so that the expand has one to work on and stops only because of
    // the cancel.
    PlaylistManager.setCurrentPlaylist(playlist());
    manager.onHandleIntent(action("EXPAND"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), broadcasts);
  }
}
