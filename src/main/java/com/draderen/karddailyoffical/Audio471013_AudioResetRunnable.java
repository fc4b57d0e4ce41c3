/*
 * When no track info is used, this fills dialog 2's fields for one item, taking only the title and
 * the description from that item. It then marks the info as requested and shows dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio471013_AudioResetRunnable implements Runnable {
    final Audio471013 activity;
    final AudioItem item;

    Audio471013_AudioResetRunnable(final Audio471013 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without track info: every tag field except title and description is blanked
        // before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearPendingRequest();
        // Here resetTrackDialog runs before the fields are filled, whereas the track callback
        // calls it after they are set.
        activity.resetTrackDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.updateTrackFields();
        activity.trackInfoRequested = true;
        activity.showDialog(2);
    }
}
