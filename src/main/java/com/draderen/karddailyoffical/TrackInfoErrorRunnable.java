/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the
 * activity as the toast's context.
 */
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
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
