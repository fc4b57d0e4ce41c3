package com.draderen.karddailyoffical;

/**
 * An audio track's tags, as read from the track itself.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
