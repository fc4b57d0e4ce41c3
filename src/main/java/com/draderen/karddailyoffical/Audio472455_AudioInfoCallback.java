package com.draderen.karddailyoffical;

final class Audio472455_AudioInfoCallback
    implements TrackCallback
{

    final Audio472455 this$0;
    final AudioItem val$a;

    Audio472455_AudioInfoCallback(Audio472455 audio472455, AudioItem audioitem)
    {
        this$0 = audio472455;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled. Dialog 2 is shown last, after
        // trackInfoShown is set.
        this$0.removeDialog(3);
        this$0.clearPendingRequest();
        this$0.trackName = val$a.title;
        // Without trackinfo, artist, album and genre are blanked rather than kept from the
        // previous track. The comment is always blanked.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDetails = val$a.description;
        this$0.updateTrackFields();
        this$0.trackInfoShown = true;
        this$0.resetTrackDialog();
        this$0.showDialog(2);
    }
}
