package com.draderen.karddailyoffical;

final class AudioResetRunnable implements Runnable
{
    final Audio472461 swim;
    final AudioItem t;
    
    AudioResetRunnable(Audio472461 swim, AudioItem swim2)
    {
        this.swim = swim;
        this.t = swim2;
    }
    
    @Override
    public final void run()
    {
        swim.removeDialog(3);
        swim.clearPendingRequest();
        swim.resetTrackDialog();
        swim.infoTitle = this.t.title;
        swim.infoArtist = "";
        swim.infoAlbum = "";
        swim.infoGenre = "";
        swim.infoNotes = "";
        swim.infoLocation = this.t.location;
        swim.updateTrackFields();
        swim.showTrackInfo = true;
        swim.showDialog(2);
    }
}
