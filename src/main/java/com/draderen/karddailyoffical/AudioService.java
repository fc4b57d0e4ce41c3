package com.draderen.karddailyoffical;

/**
 * Stand-in for the app's playback service, which is not in these files: only the two members the
 * playlist managers call, keeping the playlists they hand it.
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
