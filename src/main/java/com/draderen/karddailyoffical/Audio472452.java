/*
 * Ties the shared audio screen to its own playlist manager and to its resource ids, and keeps the
 * six strings that dialog 2 displays. The result callback, track callback, fallback and error
 * runnable are each created fresh for every call. The result callback hands results to
 * handleResult. The track callback or fallback fills the fields and shows dialog 2, and the error
 * runnable removes dialog 3 and toasts. The playlist lives behind static setter and getter methods
 * of the manager, so it is held at class level rather than by this activity.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 472452: its playlist comes from Audio472452_PlaylistManager; its callbacks are
 * Audio472452_AudioTrackCallback, Audio472452_AudioInfoCallback, Audio472452_AudioResetRunnable and
 * Audio472452_TrackInfoErrorRunnable.
 */
public class Audio472452 extends AudioScreen {

    // Dialog 2's fields, set by the callbacks.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * showsTrackInfo returns this flag. In the code shown it is set only to true, by the info
     * callback and the fallback, just before dialog 2 opens.
     */
    boolean trackInfoRequested;
    /** The message of the last failed playlist request. */
    String errorMessage;

    public Audio472452() {
        super("audio472452.playlist", R.string.audio472452_id, R.string.audio472452_title, R.string.audio472452_description,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        return buildExpandIntent(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.ACTION_EXPAND,
                Audio472452_PlaylistManager.EXTRA_FILES_RES_ID, Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audio472452_PlaylistManager.EXTRA_FILENAME, Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    String[] broadcasts() {
        // Each action is built by appending a fixed suffix to the manager's prefix, with the
        // prefix read once per entry. For a prefix "p." the first entry would be
        // "p.broadcast.PLAYLIST_LOADED".
        return new String[] {Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new Audio472452_AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new Audio472452_AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472452_AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio472452_TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // Each call allocates a new array in the order title, artist, album, year, comment,
        // description. Index 0 is the title and index 5 is the description.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    @Override
    boolean showsTrackInfo() {
        return trackInfoRequested;
    }
}
