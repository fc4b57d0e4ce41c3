/*
 * Streams an HTTP response body into a file in 8192-byte reads. It rejects any status other than
 * 200 and any Content-Type listed as unacceptable before touching the file. It reports the content
 * length once, then reports progress each time the bytes since the last report reach the
 * callback's threshold. The callback may stop the transfer early from onProgress.
 */
package com.draderen.karddailyoffical;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting its progress to a DownloadCallback.
 */
final class HttpDownloader {

    interface DownloadCallback {
        void setTotalBytes(long bytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        /** The number of bytes between two onProgress calls. */
        int getUpdateThreshold();
    }

    private HttpDownloader() {
    }

    static void download(String urlString, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request. Any status other than 200, such as 206 or 404, throws before
            // the file is opened.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + urlString);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ";" are dropped, so "Audio/MPEG; charset=x" compares as
                // "Audio/MPEG", ignoring case.
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + urlString);
                    }
                }
            }
            if (callback != null) {
                // getContentLength gives -1 when the length is unknown, and that value is passed
                // on unchanged.
                callback.setTotalBytes(connection.getContentLength());
            }
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; if the folder can't be made,
                // FileOutputStream throws instead.
                parent.mkdirs();
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // The threshold is read again after each read. With 65536 and full 8192-byte
                    // reads, a report comes after every eighth read.
                    if (callback != null && bytes - reported >= callback.getUpdateThreshold()) {
                        reported = bytes;
                        // Returning here runs both finally blocks, closing the streams and the
                        // connection, and leaves the partial file on disk.
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                // This reports the tail below the threshold. For example, 70000 bytes with a
                // threshold of 65536 gives a report at 65536 and this last one at 70000. The
                // callback's return value is ignored here.
                if (callback != null && bytes != reported) {
                    callback.onProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
