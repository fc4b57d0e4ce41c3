package com.draderen.karddailyoffical;

import java.util.List;

/**
 * The stream URLs of an .m3u or .pls playlist, in the order the file lists them.
 */
class PlaylistResult {
    final List<String> urls;

    PlaylistResult(List<String> urls) {
        this.urls = urls;
    }
}
