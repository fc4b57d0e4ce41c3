/*
 * Receives track details for an item and shows them in the activity's track-info dialog: it closes
 * dialog 3, clears the pending request, fills the activity's info fields and opens dialog 2.
 */
package com.draderen.karddailyoffical;

final class AudioInfoCallback implements TrackCallback
{
    final Audio472461 activity;
    final AudioItem item;
    
    AudioInfoCallback(Audio472461 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearPendingRequest();
        activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoNotes = "";
        activity.infoLocation = this.item.location;
        activity.updateTrackFields();
        activity.showTrackInfo = true;
        activity.resetTrackDialog();
        activity.showDialog(2);
    }
}
