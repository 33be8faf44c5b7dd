/*
 * Streams one HTTP(S) response body into a local file, reading 8192 bytes at a time. The listener
 * is told the total size first, then the byte count each time at least one chunk more has arrived.
 * Any progress call can stop the transfer. The connection is always disconnected in `finally`. A
 * read or write error, or a stop, deletes the file that was written. An error status or a rejected
 * MIME type throws before the file is opened, so no file is ever created in those cases.
 */
package com.pridania.ramadhan_playstore1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S).
 */
public final class DownloadUtils {
    public interface DownloadListener {
        /**
         * How many bytes to fetch between two onProgress calls.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUri, following redirects, and writes the body to toFile. An error status or an
     * unacceptable Content-Type throws IOException; a failed or stopped download leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // `HttpURLConnection` follows redirects only within the same protocol, so a redirect from
        // http to https is not followed, and its 3xx response falls through to the body copy.
        connection.setInstanceFollowRedirects(true);

        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        try {
            // `getResponseCode` sends the request; failing here on status 400 or higher means no
            // output file has been created yet.
            int status = connection.getResponseCode();

            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            // The MIME type is the part before any parameters, as in "text/html; charset=utf-8".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";

            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            // This is -1 when the server sends no length, so the listener must accept an unknown
            // total.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // With a chunk size of 65536, eight 8192-byte reads reach exactly 65536 and
                // trigger the first call; the next threshold then becomes 131072. Reads shorter
                // than 8192 bytes can overshoot a threshold, and the next threshold is measured
                // from the actual count.
                long nextUpdate = listener.getChunkSize();
                int count;

                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;

                    if (progress >= nextUpdate) {
                        nextUpdate = progress + listener.getChunkSize();
                        stopped = listener.onProgress(progress);
                    }
                }

                // A final call always reports the full count, even when the last part fell short
                // of a chunk. If that call returns true, the file that has just been completed is
                // deleted as well.
                if (!stopped) {
                    stopped = listener.onProgress(progress);
                }
            } catch (IOException e) {
                // The partial file is removed before the error reaches the caller.
                toFile.delete();
                throw e;
            }

            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
