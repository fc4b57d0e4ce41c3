/*
 * Connects the shared AudioScreen flow to Audio472461_PlaylistManager. The constructor passes the
 * saved-playlist file name and the resource ids. Each override supplies either that manager's
 * intents, current playlist and broadcast actions, or one of this screen's callbacks. The info
 * fields are filled by the callbacks. AudioScreen.updateTrackFields reads them through trackFields
 * and joins the non-empty ones into dialog 2's text. The showTrackInfo flag decides whether
 * onCreateDialog builds dialog 2.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 472461: its playlist comes from Audio472461_PlaylistManager; its callbacks are
 * AudioTrackCallback, AudioInfoCallback, AudioResetRunnable and TrackInfoErrorRunnable.
 */
public class Audio472461 extends AudioScreen {

    // Dialog 2's fields, set by the callbacks.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoLocation;
    /**
     * While this is false, onCreateDialog(2) falls through to the superclass, so dialog 2 is never
     * built from these fields.
     */
    boolean showTrackInfo;
    /** The message of the last failed playlist request. */
    String lastError;

    public Audio472461() {
        // The file name is sent as the manager's file by both the load and expand intents. The
        // four arrays are used only when no saved playlist is found.
        super("audio472461.playlist", R.string.audio472461_id, R.string.audio472461_title, R.string.audio472461_description,
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472461_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        // buildExpandIntent always sets the save key to true, so the playlist it expands from the
        // arrays is saved under the screen's file name.
        return buildExpandIntent(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.ACTION_EXPAND,
                Audio472461_PlaylistManager.EXTRA_FILES_RES_ID, Audio472461_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audio472461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audio472461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audio472461_PlaylistManager.EXTRA_FILENAME, Audio472461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String[] broadcasts() {
        // The order matters. onPlaylistBroadcast treats index 1 as "not loaded" and rebuilds the
        // playlist, and it treats any other action as ready to list playlist().tracks.
        return new String[] {Audio472461_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio472461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // The order must follow AudioScreen's contract: title, artist, album, genre or year,
        // comment, then description or location. Null or empty entries are skipped when the text
        // is joined.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoLocation};
    }

    @Override
    boolean showsTrackInfo() {
        return showTrackInfo;
    }
}
