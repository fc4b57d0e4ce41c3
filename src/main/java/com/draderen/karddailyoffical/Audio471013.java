/*
 * Binds the shared audio screen to one playlist manager and to this screen's own string and array
 * resources, and holds the six text fields that dialog 2 shows. Four factory methods each return a
 * new helper bound to this screen. The result callback passes playlist results to handleResult
 * with its item. The track callback or the fallback runnable fills the fields and opens dialog 2,
 * and the error runnable closes dialog 3 with a toast. The playlist is stored and read through
 * static methods of the manager, not through a field of this activity.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 471013: its playlist comes from Audio471013_PlaylistManager; its callbacks are
 * Audio471013_AudioTrackCallback, Audio471013_AudioInfoCallback, Audio471013_AudioResetRunnable and
 * Audio471013_TrackInfoErrorRunnable.
 */
public class Audio471013 extends AudioScreen {

    // Dialog 2's fields, set by the callbacks.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * showsTrackInfo returns this flag. The callbacks here only ever set it to true, just before
     * dialog 2 is shown.
     */
    boolean trackInfoRequested;
    /** The message of the last failed playlist request. */
    String errorMessage;

    public Audio471013() {
        super("audio471013.playlist", R.string.audio471013_id, R.string.audio471013_title, R.string.audio471013_description,
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        return buildExpandIntent(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.ACTION_EXPAND,
                Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audio471013_PlaylistManager.EXTRA_FILE_PATH, Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String[] broadcasts() {
        return new String[] {Audio471013_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio471013_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                Audio471013_PlaylistManager.ACTION_PLAYLIST_EXPANDED};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new Audio471013_AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new Audio471013_AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio471013_AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio471013_TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // A new array is built on each call from the current values, in the fixed order title,
        // artist, album, year, comment, description. Reassigning a field later does not change an
        // array already returned.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    @Override
    boolean showsTrackInfo() {
        return trackInfoRequested;
    }
}
