/*
 * Handles the arrival of track info for an Audio471013 screen: it removes dialog 3, clears the
 * pending request, fills the activity's track fields from the item and the info, refreshes them,
 * and then shows dialog 2.
 */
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
        activity.removeDialog(3);
        activity.clearPendingRequest();
        activity.trackTitle = item.title;
        // With no info, artist, album and year become empty strings, so values from an earlier
        // track are not kept.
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
        activity.updateTrackFields();
        activity.trackInfoRequested = true;
        activity.resetTrackDialog();
        activity.showDialog(2);
    }
}
