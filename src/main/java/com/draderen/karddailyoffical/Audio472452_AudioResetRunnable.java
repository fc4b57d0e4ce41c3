/*
 * Fills dialog 2 for one item without tag data, copying only the title and the description from
 * the item and blanking the rest. It then sets trackInfoRequested and shows dialog 2.
 */
package com.draderen.karddailyoffical;

final class Audio472452_AudioResetRunnable implements Runnable {
    final Audio472452 activity;
    final AudioItem item;

    Audio472452_AudioResetRunnable(final Audio472452 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without track info: every tag field except title and description is blanked
        // before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearPendingRequest();
        // The dialog is reset before the fields change. The info callback does the opposite,
        // resetting after the fields and flag are set.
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
