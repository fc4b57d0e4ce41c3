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
        // Only a missing entry or a failed fetch keeps the message; other codes are dropped.
        switch (code) {
            case PlaylistRequest.ERROR_NO_ENTRY:
            case PlaylistRequest.ERROR_NOT_FETCHED: {
                activity.errorMessage = message;
            }
        }
    }
}
