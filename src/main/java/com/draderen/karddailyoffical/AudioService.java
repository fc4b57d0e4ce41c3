package com.draderen.karddailyoffical;

/**
 * The part of the playback service that the playlist managers call: it keeps the playlists it is
 * handed. The playback itself is not in this app's files.
 */
final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
