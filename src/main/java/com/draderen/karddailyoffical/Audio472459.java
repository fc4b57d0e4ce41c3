/*
 * Links the shared audio screen to its own playlist manager and resources, and holds the six
 * strings that dialog 2 displays. Each of the four factory methods returns a new helper bound to
 * this screen. The result callback forwards results to handleResult. The track callback or
 * fallback fills the fields and shows dialog 2, and the error runnable closes dialog 3 and shows a
 * toast. The playlist is held through the manager's static methods rather than in a field of this
 * activity.
 */
package com.draderen.karddailyoffical;

import android.content.Intent;

/**
 * Audio screen 472459: its playlist comes from Audio472459_PlaylistManager; its callbacks are
 * Audio472459_AudioTrackCallback, Audio472459_AudioInfoCallback, Audio472459_AudioResetRunnable and
 * Audio472459_TrackInfoErrorRunnable.
 */
public class Audio472459 extends AudioScreen {

    // Dialog 2's fields, set by the callbacks.
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Copied from the item's location by both the info callback and the fallback.
     */
    String trackPath;
    /**
     * showsTrackInfo returns this flag. The code shown only sets it to true, before dialog 2
     * opens.
     */
    boolean trackInfoLoaded;
    /** The message of the last failed playlist request. */
    String lastMessage;

    public Audio472459() {
        super("audio472459.playlist", R.string.audio472459_id, R.string.audio472459_title, R.string.audio472459_description,
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent() {
        return buildExpandIntent(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.ACTION_EXPAND,
                Audio472459_PlaylistManager.FILES_RESID_EXTRA, Audio472459_PlaylistManager.TITLES_RESID_EXTRA,
                Audio472459_PlaylistManager.DESCRIPTIONS_RESID_EXTRA, Audio472459_PlaylistManager.TRACK_TYPES_RESID_EXTRA,
                Audio472459_PlaylistManager.FILENAME_EXTRA, Audio472459_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist playlist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String[] broadcasts() {
        return new String[] {Audio472459_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio472459_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio472459_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    PlaylistRequest.ResultCallback resultCallback(AudioItem item) {
        return new Audio472459_AudioTrackCallback(this, item);
    }

    @Override
    TrackCallback trackCallback(AudioItem item) {
        return new Audio472459_AudioInfoCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472459_AudioResetRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio472459_TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackFields() {
        // Each call builds a new array ordered name, artist, album, genre, comment, path. Later
        // changes to the fields are not seen by an array already returned.
        return new String[] {trackName, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }

    @Override
    boolean showsTrackInfo() {
        return trackInfoLoaded;
    }
}
