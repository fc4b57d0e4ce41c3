/*
 * Connects a playlist request for one item to the screen. A result is forwarded to handleResult
 * with the bound item, and an error may record its message in errorMessage.
 */
package com.draderen.karddailyoffical;

final class Audio472452_AudioTrackCallback implements PlaylistRequest.ResultCallback {
    final Audio472452 activity;
    final AudioItem item;

    Audio472452_AudioTrackCallback(final Audio472452 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaylistResult result) {
        activity.handleResult(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message; all other codes are dropped silently.
        switch (code) {
            // The two cases fall through to a single assignment. No later case exists, so leaving
            // out break has no effect. errorMessage is not cleared when a result arrives.
            case PlaylistRequest.ERROR_NO_ENTRY:
            case PlaylistRequest.ERROR_NOT_FETCHED: {
                activity.errorMessage = message;
            }
        }
    }
}
