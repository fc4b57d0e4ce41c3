/*
 * Fills dialog 2 for one item with no tag data: only the title and the location come from the
 * item, and artist, album, genre and comment are blank. It then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio472457_AudioResetRunnable implements Runnable {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457_AudioResetRunnable(Audio472457 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
        // The reset happens before the fields are filled. The info callback resets only after the
        // fields and flag are set.
        this.audio.resetTrackDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        this.audio.updateTrackFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
