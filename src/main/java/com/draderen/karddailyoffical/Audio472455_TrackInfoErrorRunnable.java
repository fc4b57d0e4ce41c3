package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio472455 this$0;

    Audio472455_TrackInfoErrorRunnable(Audio472455 audio472455)
    {
        this$0 = audio472455;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
