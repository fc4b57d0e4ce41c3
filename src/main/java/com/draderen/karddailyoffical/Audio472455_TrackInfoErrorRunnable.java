/*
 * Handles a failed track info lookup for this screen. It closes dialog 3 and shows a long toast,
 * leaving every track field and the flag unchanged.
 */
package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio472455 activity;

    Audio472455_TrackInfoErrorRunnable(Audio472455 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
