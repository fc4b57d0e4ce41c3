/*
 * Hands a playlist request's result for an item to the activity's handleResult. On error it only
 * records the message, and only for two codes.
 */
package com.draderen.karddailyoffical;

final class Audio472455_AudioTrackCallback
    implements PlaylistRequest.ResultCallback
{

    final Audio472455 activity;
    final AudioItem item;

    Audio472455_AudioTrackCallback(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result)
    {
        activity.handleResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes keep the message
        if (code != PlaylistRequest.ERROR_NO_ENTRY && code != PlaylistRequest.ERROR_NOT_FETCHED)
        {
            return;
        }
        // For any other code this line is skipped, so an earlier message stays in
        // lastErrorMessage.
        activity.lastErrorMessage = message;
    }
}
