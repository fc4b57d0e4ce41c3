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
        Audio472461.access$5300(swim);
        Audio472461.access$5500(swim);
        swim.infoTitle = this.t.title;
        swim.infoArtist = "";
        swim.infoAlbum = "";
        swim.infoGenre = "";
        swim.infoNotes = "";
        swim.infoLocation = this.t.location;
        Audio472461.access$5100(swim);
        swim.showTrackInfo = true;
        swim.showDialog(2);
    }
}
