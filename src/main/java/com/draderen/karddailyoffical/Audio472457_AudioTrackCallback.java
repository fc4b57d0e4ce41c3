/*
 * Passes a playlist request's outcome for one item back to the screen. A result goes to
 * handleResult along with the bound item, and some errors set errorMessage.
 */
package com.draderen.karddailyoffical;

final class Audio472457_AudioTrackCallback implements PlaylistRequest.ResultCallback {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457_AudioTrackCallback(Audio472457 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.audio.handleResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 both store the message. Every other code is ignored.
        switch (code) {
            case PlaylistRequest.ERROR_NO_ENTRY:
            case PlaylistRequest.ERROR_NOT_FETCHED:
                this.audio.errorMessage = message;
            // Because there is no break, the two error cases run the assignment and then fall into
            // default, which returns. Any other code goes straight to the return.
            default:
                return;
        }
    }
}
