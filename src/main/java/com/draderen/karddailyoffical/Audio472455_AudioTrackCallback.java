package com.draderen.karddailyoffical;

/**
 * This result callback is bound to one AudioItem, and a result is handed back together with that
 * item.
 */
final class Audio472455_AudioTrackCallback
    implements PlaylistRequest.ResultCallback
{

    final Audio472455 this$0;
    final AudioItem val$a;

    Audio472455_AudioTrackCallback(Audio472455 audio472455, AudioItem audioitem)
    {
        this$0 = audio472455;
        val$a = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        this$0.handleResult(val$a, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these codes keep the message
        if (i != -3 && i != -1)
        {
            // Other codes leave lastErrorMessage as it was, including any earlier message.
            return;
        }
        this$0.lastErrorMessage = s;
    }
}
