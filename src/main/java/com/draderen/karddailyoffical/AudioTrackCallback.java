/*
 * Forwards a playlist request's outcome for one item to the activity: results go to handleResult,
 * while errors are only kept as the activity's last error message.
 */
package com.draderen.karddailyoffical;

final class AudioTrackCallback implements PlaylistRequest.ResultCallback
{
  final Audio472461 activity;
  final AudioItem item;
  
  AudioTrackCallback(Audio472461 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result) {
    activity.handleResult(item, result);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
    // Only the no-entry and not-fetched codes are recorded; any other code is dropped with no
    // effect.
    switch(errorCode)
    {
      case PlaylistRequest.ERROR_NO_ENTRY:
      case PlaylistRequest.ERROR_NOT_FETCHED:
        activity.lastError = errorMessage;
      break;
    }
  }

}
