/*
 * Fills the owning Audio472459's track fields when track info arrives for an item, using the
 * item's location and title, with artist, album and genre left blank when the info is null, then
 * swaps dialog 3 for dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio472459_AudioInfoCallback
  implements TrackCallback
{
  final Audio472459 audio;
  final AudioItem item;

  Audio472459_AudioInfoCallback(Audio472459 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.clearPendingRequest();
    this.audio.trackPath = this.item.location;
    // Null info still completes the request; the dialog opens with empty tag fields.
    if (info != null)
    {
      this.audio.trackArtist = info.artist;
      this.audio.trackAlbum = info.album;
      this.audio.trackGenre = info.genre;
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
    this.audio.trackInfoLoaded = true;
    this.audio.resetTrackDialog();
    this.audio.showDialog(2);
  }
}
