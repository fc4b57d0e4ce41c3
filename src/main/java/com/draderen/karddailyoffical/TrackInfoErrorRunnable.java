package com.draderen.karddailyoffical;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio472461 activity;

  TrackInfoErrorRunnable(Audio472461 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
