package com.draderen.karddailyoffical;

final class Audio472455_AudioResetRunnable
    implements Runnable
{

    final Audio472455 this$0;
    final AudioItem val$a;

    Audio472455_AudioResetRunnable(Audio472455 audio472455, AudioItem audioitem)
    {
        this$0 = audio472455;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // This fills the same fields as the TrackCallback path but with no tag data. Artist,
        // album, genre and comment are blank; name and details come from the item.
        this$0.removeDialog(3);
        this$0.clearPendingRequest();
        this$0.resetTrackDialog();
        this$0.trackName = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDetails = val$a.description;
        this$0.updateTrackFields();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
