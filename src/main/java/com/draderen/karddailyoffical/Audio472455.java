/*
 * Adapts the shared audio screen to its own playlist manager and resources, and stores the six
 * strings shown in dialog 2. Every call to the four factory methods returns a new helper tied to
 * this screen. The result callback sends results to handleResult. The track callback or fallback
 * fills the fields and opens dialog 2. The error runnable closes dialog 3 and shows a toast. The
 * playlist is saved and read through the manager's static methods, so it is not kept in a field
 * here.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 472455: its playlist comes from Audio472455_PlaylistManager; its callbacks are
 * Audio472455_AudioTrackCallback, Audio472455_AudioInfoCallback, Audio472455_AudioResetRunnable and
 * Audio472455_TrackInfoErrorRunnable.
 */
public class Audio472455 extends AudioScreen {

    // Dialog 2's fields, set by the callbacks.
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Filled from the item's description by the info callback and by the fallback.
     */
    String trackDetails;
    /**
     * showsTrackInfo returns this flag. The callbacks in these files only set it to true, right
     * before dialog 2 is shown.
     */
    boolean trackInfoShown;
    /** The message of the last failed playlist request. */
    String lastErrorMessage;

    public Audio472455() {
        super("audio472455.playlist", R.string.audio472455_id, R.string.audio472455_title, R.string.audio472455_description,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        return buildExpandIntent(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.ACTION_EXPAND,
                Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audio472455_PlaylistManager.EXTRA_FILENAME, Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String[] broadcasts() {
        return new String[] {Audio472455_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio472455_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio472455_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new Audio472455_AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new Audio472455_AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472455_AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio472455_TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // A fresh array is returned on every call, ordered name, artist, album, genre, comment,
        // details. Later changes to the fields do not reach an array that was already returned.
        return new String[] {trackName, trackArtist, trackAlbum, trackGenre, trackComment, trackDetails};
    }

    @Override
    boolean showsTrackInfo() {
        return trackInfoShown;
    }
}
