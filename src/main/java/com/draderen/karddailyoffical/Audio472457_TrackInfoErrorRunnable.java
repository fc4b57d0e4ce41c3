/*
 * When a track info lookup fails, this closes dialog 3 and shows a long toast. It changes none of
 * the screen's fields or its flag.
 */
package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorRunnable implements Runnable {
    final Audio472457 audio;

    Audio472457_TrackInfoErrorRunnable(Audio472457 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
