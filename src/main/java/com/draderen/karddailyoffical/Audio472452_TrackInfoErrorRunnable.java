/*
 * Reacts to a failed track info lookup: it closes dialog 3 and shows a long toast. None of the
 * screen's fields are touched.
 */
package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio472452_TrackInfoErrorRunnable implements Runnable {
    final Audio472452 activity;

    Audio472452_TrackInfoErrorRunnable(final Audio472452 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
