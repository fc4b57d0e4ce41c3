/*
 * Receives track details for one AudioItem and copies the item's title and location, plus the
 * result's artist, album and genre, onto the Audio472457 fields. It then removes dialog 3 and
 * shows dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio472457_AudioInfoCallback implements TrackCallback {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457_AudioInfoCallback(Audio472457 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
        this.audio.infoTitle = this.item.title;
        // A null result blanks artist, album and genre instead of failing; the comment field is
        // always cleared.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        // Fields are refreshed before the dialog is reset and shown, so it opens with the new
        // values.
        this.audio.updateTrackFields();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackDialog();
        this.audio.showDialog(2);
    }
}
