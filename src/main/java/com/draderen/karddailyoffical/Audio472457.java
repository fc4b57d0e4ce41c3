/*
 * Connects the shared audio screen to its own playlist manager and resource ids, and keeps the six
 * strings shown in dialog 2. The four factory methods each build a new helper bound to this
 * screen. The result callback hands results to handleResult. The track callback or fallback fills
 * the fields and shows dialog 2, and the error runnable closes dialog 3 with a toast. The playlist
 * is set and read through the manager's static methods. The action and extra keys used to expand
 * the playlist are assembled here as strings.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 472457: its playlist comes from Audio472457_PlaylistManager; its callbacks are
 * Audio472457_AudioTrackCallback, Audio472457_AudioInfoCallback, Audio472457_AudioResetRunnable and
 * Audio472457_TrackInfoErrorRunnable.
 */
public class Audio472457 extends AudioScreen {

    /** The manager spells its extra keys out in full. */
    private static final String EXTRA = "com.example.karddailyoffical.PlaylistManager.extra.";

    // Dialog 2's fields, set by the callbacks.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Takes the item's location rather than its description, and the last array slot returned by
     * trackFields holds it.
     */
    String infoLocation;
    boolean showingTrackInfo;
    /** The message of the last failed playlist request. */
    String errorMessage;

    public Audio472457() {
        super("audio472457.playlist", R.string.audio472457_id, R.string.audio472457_title, R.string.audio472457_description,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472457_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        // The action is the manager's prefix plus "action.EXPAND", and each key is EXTRA plus a
        // suffix. For example, the file name key is EXTRA followed by "FILENAME". These strings
        // are rebuilt on every call.
        return buildExpandIntent(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix() + "action.EXPAND",
                EXTRA + "FILES_RES_ID", EXTRA + "TITLES_RES_ID",
                EXTRA + "DESCRIPTIONS_RES_ID", EXTRA + "TRACK_TYPES_RES_ID",
                EXTRA + "FILENAME", EXTRA + "SAVE_AFTER_EXPANDING");
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String[] broadcasts() {
        // The prefix is read once per entry; with a prefix "p." the first would be
        // "p.broadcast.PLAYLIST_LOADED".
        return new String[] {Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Audio472457_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new Audio472457_AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new Audio472457_AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472457_AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio472457_TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // A new array on every call, ordered title, artist, album, genre, comment, location.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }

    @Override
    boolean showsTrackInfo() {
        return showingTrackInfo;
    }
}
