package com.draderen.karddailyoffical;

/**
 * A track of a playlist. The type is "audio" for an audio file or "playlist" for an .m3u or .pls
 * URL whose first stream becomes the location.
 */
class AudioItem {
    static final String TYPE_PLAYLIST = "playlist";

    String title;
    String description;
    String location;
    String type;

    AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
