package com.draderen.karddailyoffical;

final class Audio472459_AudioTrackCallback
  implements PlaylistRequest.ResultCallback
{
  final Audio472459 audio;
  final AudioItem item;

  Audio472459_AudioTrackCallback(Audio472459 paramAudio472459, AudioItem paramAudioItem)
  {
    this.audio = paramAudio472459;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(PlaylistResult paramPlaylistResult)
  {
    this.audio.handleResult(this.item, paramPlaylistResult);
  }

  /**
   * Stores the message only for codes -1 and -3; every other code is ignored.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastMessage = paramString;
  }
}
