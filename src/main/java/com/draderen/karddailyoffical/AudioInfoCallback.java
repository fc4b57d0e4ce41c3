package com.draderen.karddailyoffical;

final class AudioInfoCallback implements TrackCallback
{
    final Audio472461 swim;
    final AudioItem t;
    
    AudioInfoCallback(Audio472461 swim, AudioItem swim2)
    {
        this.swim = swim;
        this.t = swim2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        swim.removeDialog(3);
        swim.clearPendingRequest();
        swim.infoTitle = this.t.title;
        // With no track info, artist, album and genre are set to empty strings so nothing from an
        // earlier track remains.
        if (trackInfo != null)
        {
            swim.infoArtist = trackInfo.artist;
            swim.infoAlbum = trackInfo.album;
            swim.infoGenre = trackInfo.genre;
        }
        else
        {
            swim.infoArtist = "";
            swim.infoAlbum = "";
            swim.infoGenre = "";
        }
        swim.infoNotes = "";
        swim.infoLocation = this.t.location;
        swim.updateTrackFields();
        swim.showTrackInfo = true;
        swim.resetTrackDialog();
        swim.showDialog(2);
    }
}
