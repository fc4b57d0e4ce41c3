/*
 * Opens the activity's track-info dialog for an item without fetched details, after closing dialog
 * 3 and clearing the pending request, showing only the item's title and location.
 */
package com.draderen.karddailyoffical;

final class AudioResetRunnable implements Runnable
{
    final Audio472461 activity;
    final AudioItem item;
    
    AudioResetRunnable(Audio472461 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingRequest();
        // The reset runs before the fields are set, whereas AudioInfoCallback resets after filling
        // them.
        activity.resetTrackDialog();
        activity.infoTitle = this.item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoLocation = this.item.location;
        activity.updateTrackFields();
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
