/*
 * Reports a playlist request's outcome for one item back to the screen. Results are forwarded to
 * handleResult with the bound item, and some error codes set lastMessage.
 */
package com.draderen.karddailyoffical;

final class Audio472459_AudioTrackCallback
  implements PlaylistRequest.ResultCallback
{
  final Audio472459 audio;
  final AudioItem item;

  Audio472459_AudioTrackCallback(Audio472459 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    this.audio.handleResult(this.item, result);
  }

  /**
   * Stores the message only for codes -1 and -3; every other code is ignored.
   */
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    // default comes first and returns at once. The two error cases fall through to the end of the
    // switch, so only they reach the assignment after it. A later result does not clear
    // lastMessage.
    default:
      return;
    case PlaylistRequest.ERROR_NO_ENTRY:
    case PlaylistRequest.ERROR_NOT_FETCHED:
    }
    this.audio.lastMessage = message;
  }
}
