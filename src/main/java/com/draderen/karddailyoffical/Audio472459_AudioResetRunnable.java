/*
 * Completes a track request without track info: it closes dialog 3, fills the owning Audio472459's
 * fields with the item's location and title and empty tags, marks the info loaded and shows dialog
 * 2.
 */
package com.draderen.karddailyoffical;

final class Audio472459_AudioResetRunnable
  implements Runnable
{
  final Audio472459 audio;
  final AudioItem item;

  Audio472459_AudioResetRunnable(Audio472459 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearPendingRequest();
    this.audio.resetTrackDialog();
    this.audio.trackPath = this.item.location;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackName = this.item.title;
    this.audio.updateTrackFields();
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
