/*
 * Fills the activity's track fields from an item and the track info it receives, refreshes them,
 * then closes dialog 3 and shows dialog 2. The item always supplies the name and details; the info
 * supplies artist, album and genre.
 */
package com.draderen.karddailyoffical;

final class Audio472455_AudioInfoCallback
    implements TrackCallback
{

    final Audio472455 activity;
    final AudioItem item;

    Audio472455_AudioInfoCallback(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The pending request is cleared before any field is written, and the fields are all set
        // before updateTrackFields runs, so the refresh shows the new values.
        activity.removeDialog(3);
        activity.clearPendingRequest();
        activity.trackName = item.title;
        // Without info, artist, album and genre are blanked rather than kept from the
        // previous track. The comment is always blanked.
        if (info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDetails = item.description;
        activity.updateTrackFields();
        activity.trackInfoShown = true;
        activity.resetTrackDialog();
        activity.showDialog(2);
    }
}
