/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string over the owning
 * Audio472459.
 */
package com.draderen.karddailyoffical;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio472459 audio;

  Audio472459_TrackInfoErrorRunnable(Audio472459 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
