/*
 * Fills the activity's track fields from the item alone, leaving artist, album, genre and comment
 * blank, then refreshes them and shows dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio472455_AudioResetRunnable
    implements Runnable
{

    final Audio472455 activity;
    final AudioItem item;

    Audio472455_AudioResetRunnable(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingRequest();
        // This resets the track dialog before the fields are filled, while the info callback
        // resets it after the refresh.
        activity.resetTrackDialog();
        activity.trackName = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDetails = item.description;
        activity.updateTrackFields();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
