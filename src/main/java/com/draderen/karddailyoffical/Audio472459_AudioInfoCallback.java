package com.draderen.karddailyoffical;

final class Audio472459_AudioInfoCallback
  implements TrackCallback
{
  final Audio472459 audio;
  final AudioItem item;

  Audio472459_AudioInfoCallback(Audio472459 paramAudio472459, AudioItem paramAudioItem)
  {
    this.audio = paramAudio472459;
    this.item = paramAudioItem;
  }

  /**
   * Fills the track fields from the result, or blanks them when the info is null; path and name
   * always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearPendingRequest();
    this.audio.trackPath = this.item.location;
    if (paramTrackInfo != null)
    {
      this.audio.trackArtist = paramTrackInfo.artist;
      this.audio.trackAlbum = paramTrackInfo.album;
      this.audio.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackName = this.item.title;
    this.audio.updateTrackFields();
    // Set before dialog 2 is shown, so the dialog finds the fields filled.
    this.audio.trackInfoLoaded = true;
    this.audio.resetTrackDialog();
    this.audio.showDialog(2);
  }
}
