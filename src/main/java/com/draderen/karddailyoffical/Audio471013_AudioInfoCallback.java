package com.draderen.karddailyoffical;

final class Audio471013_AudioInfoCallback implements TrackCallback {
    final Audio471013 activity;
    final AudioItem item;

    Audio471013_AudioInfoCallback(final Audio471013 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // A null info leaves artist, album and year as empty strings rather than null. The comment
        // is always cleared, and dialog 2 opens only after dialog 3 is removed.
        activity.removeDialog(3);
        Audio471013.access$5300(activity);
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio471013.access$5100(activity);
        activity.trackInfoRequested = true;
        Audio471013.access$5500(activity);
        activity.showDialog(2);
    }
}
