/*
 * Handles a failed track info lookup by closing dialog 3 and then showing a long toast. It does
 * not change any of the screen's fields.
 */
package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio471013_TrackInfoErrorRunnable implements Runnable {
    final Audio471013 activity;

    Audio471013_TrackInfoErrorRunnable(final Audio471013 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
