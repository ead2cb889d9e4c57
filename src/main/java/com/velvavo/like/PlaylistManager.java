/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved file through a
 * PlaylistLoader, checks its age and makes the result the static current playlist. An expand
 * builds a new playlist from the current one's metadata and four string-array resources, then may
 * save it. A save writes the current playlist. Each status goes to a field and to a preferences
 * file for the static helpers, and onStartCommand handles a cancel at once by marking the loader,
 * expander and a flag that every later request of the instance sees.
 */
package com.velvavo.like;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * load/expand/save actions.
 */
public class PlaylistManager extends IntentService {
  /**
   * The status lives in this preferences file rather than only in the field, so the static readers
   * below see the last status written by any instance, even after the service has been destroyed.
   */
  private static final String PREFIX = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.";
  /**
   * Names the preferences file; it is PREFIX without the trailing dot.
   */
  private static final String PREFS_NAME = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager";
  /**
   * The only key this class writes to that file.
   */
  private static final String STATUS = "STATUS";

  /**
   * onHandleIntent matches these with equals, so a start with any other action, or none, does
   * nothing.
   */
  private static final String ACTION_LOAD_PLAYLIST = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL_PLAYLIST = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.action.CANCEL";

  /**
   * All carry CATEGORY_DEFAULT. LOADED has FILENAME and PLAYLIST_ID, NOT_LOADED has STATUS and
   * FILENAME, EXPANDED has PLAYLIST_ID, and SAVED has FILENAME. ERROR has STATUS plus whichever of
   * FILENAME and PLAYLIST_ID is non-null.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.velvavo.like.Audioplayer_1589518286_188e0d193d.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.velvavo.like.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.like.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.velvavo.like.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.velvavo.like.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The four RES_ID extras are ids of string-array resources, read with a default of 0 when
   * missing.
   */
  private static final String EXTRA_FILES_RES_ID = "com.velvavo.like.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.velvavo.like.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.like.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.like.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.like.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Used only when the load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86400000, one day.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so a playlist set by a load survives into later service instances that handle expand
   * and save.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because onStartCommand runs on the main thread while onHandleIntent runs on
   * the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  /**
   * Set in onCreate, before any request is handled.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Starts at UNKNOWN in each new instance, while the stored preference keeps the last status
   * written by any instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check, so a saved playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String playlistName) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
    // The name is used as-is as the private file name that PlaylistLoader.load opens.
    intent.putExtra(EXTRA_FILENAME, playlistName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the playlist is stale, not found or unreadable, with the status set to
   * match. A loader that is already finished or DELIVERED also gives null and leaves the status
   * unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;

    // Kept in the field so that onStartCommand and onDestroy can cancel it while the read runs.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before the read, so time spent reading does not add to the age.
        long now = System.currentTimeMillis();

        // Attempt to load using saved filename

        loader.load(this, filename);

        // A cancel during the read leaves the state CANCELLED, so no playlist is made and the
        // status stays LOADING until onHandleIntent reports CANCELLED_LOADING.
        if (!loader.isFinished() && loader.state != Playlist.PlaylistLoader.State.DELIVERED) {
          // Check the age of the saved playlist.
          long ageMilliseconds = now - loader.timestamp; // age in milliseconds

          // If maxAgeMillis > 0 then check playlist age.
          if (maxAgeMillis > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)) {
            // A negative age, from a timestamp later than now, also counts as stale. For example,
            // with a limit of 86400000 and a file saved 25 hours ago, the age is 90000000, which
            // is over the limit.
            setStatus(PlaylistStatus.STALE);
            return null;
          }

          // Create a playlist
          playlist = new Playlist(loader, this, (byte) 0);

          // Update the status
          setStatus(PlaylistStatus.FRESH);

          // Hand the new playlist to AudioService.
          AudioService.onPlaylistLoaded(playlist);
        }
      }

      catch (FileNotFoundException notFound) {
        // onHandleIntent then sends PLAYLIST_NOT_LOADED with this status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e1) {
        e1.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Non-null only when the read succeeded, the loader was not cancelled and the age was within
    // the limit.
    return playlist;
  }

  /**
   * Only saveStatus writes this key, always with name(), so valueOf gets a real constant. With no
   * key, the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reads the stored preference, not the field, so the answer is the last status written by any
    // instance.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * The stored status outlives the process, so these answer from the last status written, even one
   * written by an earlier run.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Both expand and save act on whatever playlist was set last, here or by a load or expand.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    boolean error = true;

    if (playlist != null && filename != null && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);

      // Kept in the field with the status SAVING, so onDestroy leaves this loader uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
          setStatus(PlaylistStatus.SAVED);
          error = false;
          sendSavedBroadcast(filename);
        } catch (IOException e0) {
          e0.printStackTrace();
        }
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // A null filename is left out of the error broadcast.
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * The field and the preference are kept in step. sendErrorBroadcast reads the field, so the
   * status must be set before any error broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void sendSavedBroadcast(String filename) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The reason for the failure travels as the name of the status already set.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {

    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Always called here with the key STATUS, holding the constant's name.
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus on another thread sees the new status once
        // this returns.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * onDestroy can run while the worker is still inside onHandleIntent, after the stopSelf in
   * onStartCommand, so it marks whatever loader or expander is still working.
   */
  @Override
  public void onDestroy() {

    // A loader being used for a save is left running, and only one still initialising or loading
    // is cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.state == Playlist.PlaylistLoader.State.INITIALISED
        || loader.state == Playlist.PlaylistLoader.State.LOADING)) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    // An expander already EXPANDED or CANCELLED is left as it is.
    if (expander != null && (expander.state == Playlist.PlaylistExpander.State.INITIALISED
        || expander.state == Playlist.PlaylistExpander.State.EXPANDING)) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Each action first writes its in-progress status, so the static helpers see the work as under
   * way. It then ends with a final status and one result broadcast, except that an expand with
   * saving also ends in a save result.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    String action, filename;
    Playlist playlist = null;

    if (intent != null) {

      action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {

        // Load the playlist.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives one day; createLoadIntent always sets 0, which turns the check
        // off.
        long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMilliSeconds);

          // This check comes before the null test. A cancel, or a finished loader or expander, is
          // reported as CANCELLED_LOADING even if a playlist was built.
          if (cancelled || (loader != null && loader.isFinished()) ||
              (expander != null && expander.isFinished())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
            return;
          } else if (playlist != null) {
            Intent bintent = new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets this
            // playlist; the status stays FRESH.
            currentPlaylist = playlist;

            bintent.putExtra(EXTRA_FILENAME, filename);
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bintent);
            return;
          }
        } else {
          // No filename supplied.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        // We only get here if load playlist failed, and playlist is null, i.e. not loaded.
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        // Here the status can only be STALE, NOT_FOUND or ERROR_LOADING, since a cancel or a
        // finished loader took the earlier branch.
        bintent.putExtra(EXTRA_STATUS, status.name());
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
        return;
      }

      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

        // Written before the check below, so even a failed expand briefly shows as EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist already loaded in this process, because currentPlaylist is
        // static and not read from storage.
        if (currentPlaylist == null) {
          // Nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }

        playlist = null; // clear the playlist for this use.

        // The id is captured before currentPlaylist is replaced, so every error broadcast names
        // the playlist that was asked for.
        String requestPlaylistId = currentPlaylist.id;
        int fileResId, nameResId, descriptionResId, trackTypeResId;
        boolean savePlaylist = false;

        // Get the resource ids for the filenames, names, descriptions and track types
        fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        nameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);

        // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(filename))
          savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Expand the playlist with the newly-supplied file details.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, currentPlaylist.id);
          playlist = null;
          return;

        } else if (currentPlaylist != null) {

          // Populate the PlaylistExpander with data from current playlist and the resources.
          Resources resources = this.getResources();
          if (resources != null) {
            String[] filenames, titles, descriptions;
            String[] trackTypes;
            // Stored in the field so that a cancel from onStartCommand or onDestroy reaches it
            // during setItems or build.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander != null) {
              // Retrieve the arrays using the resource ids above.
              filenames = resources.getStringArray(fileResId);
              titles = resources.getStringArray(nameResId);
              descriptions = resources.getStringArray(descriptionResId);
              trackTypes = resources.getStringArray(trackTypeResId);

              // Only the metadata is carried over: the new playlist's tracks come solely from the
              // resources and replace the old ones.
              expander.description = currentPlaylist.description;
              expander.title = currentPlaylist.title;
              expander.author = currentPlaylist.author;
              expander.extra = currentPlaylist.extra;

              // The four arrays must line up by index as setItems needs, and the result has as
              // many tracks as the files array.
              playlist = expander.setItems(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A finished expander is treated as cancelled even when build() returned a playlist.
        if (expander != null && expander.isFinished()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, requestPlaylistId);
          return;
        } else if (playlist != null) {

          // Order here: status EXPANDED, then AudioService, then the current playlist, then the
          // broadcast.
          setStatus(PlaylistStatus.EXPANDED);

          // Tell AudioService the playlist has been expanded.
          AudioService.onPlaylistExpanded(playlist);

          Intent bintent = new Intent();
          bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          bintent.addCategory(Intent.CATEGORY_DEFAULT);

          // A later save or expand now works from the expanded playlist.
          currentPlaylist = playlist;

          bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(bintent);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, requestPlaylistId);
          return;
        }

        // The status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        if (savePlaylist) {
          // The filename checked above is passed on; a null filename ends as ERROR_SAVING with an
          // error broadcast.
          savePlaylist(playlist, filename);
        }
      }

      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist makes savePlaylist end in ERROR_SAVING.
        playlist = currentPlaylist; // Use the current playlist
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }

      else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        // See onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
   * instead of waiting behind queued work. The intent is still passed to super and reaches
   * onHandleIntent, which does nothing with it. No code here ever resets cancelled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    String action;

    if (intent != null) {
      action = intent.getAction();

      if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        // Every request that this instance handles after this point sees the flag.
        cancelled = true;
        if (loader != null) {
          // The state is written directly; load keeps a CANCELLED state rather than overwriting it
          // with LOADED.
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf with no start id ends the service even with requests queued, and onDestroy then
        // runs; requests still queued are not handled once IntentService stops its worker.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
