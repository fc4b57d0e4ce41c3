package com.draderen.karddailyoffical;

/**
 * Told on the main thread of an audio track's tags; the info is null when the track has none.
 */
interface TrackCallback {
    void onTrackInfo(TrackInfo info);
}
