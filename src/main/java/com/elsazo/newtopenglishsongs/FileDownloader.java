/*
 * Runs as a non-foreground IntentService. It checks for an existing file, opens the connection,
 * rejects non-2xx codes and unwanted media types, then streams the body to TO_PATH in 64 KiB reads
 * while reporting progress. Any IOException deletes the file and turns into ERROR with a message.
 */
package com.elsazo.newtopenglishsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR with the request's extras.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.newtopenglishsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.newtopenglishsongs.extra.TO_PATH");
        // TO_PATH must be set: new File throws NullPointerException on null, and this line is
        // outside the try.
        File file = new File(toPath);

        // Without OVERWRITE a file already at TO_PATH is not fetched again.
        if (!intent.getBooleanExtra("com.example.newtopenglishsongs.extra.OVERWRITE", false) && file.exists()) {
            // This reply comes without a DOWNLOADING before it.
            send(reply("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.example.newtopenglishsongs.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Only 2xx passes: a 304 or 404 throws, and the file at TO_PATH is then deleted, even
            // one kept from before when OVERWRITE was set.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }

            // The media type is compared without its parameters ("text/html; charset=utf-8").
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.newtopenglishsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // "Audio/MPEG; q=1" becomes "audio/mpeg", so the list must hold lower-case types; a
            // missing header or list skips the check.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + contentType + " for " + fromUri);
            }

            // Sent only once the response has passed both checks, so DOWNLOADING means the body is
            // about to be read.
            send(reply("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADING", intent));

            // -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // Progress is sent at most four times a second.
                    long now = System.currentTimeMillis();
                    // Chunks within 250 ms of the last report are skipped, so the final bytes may
                    // reach receivers only through DOWNLOADED.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progress = reply("com.example.newtopenglishsongs.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.example.newtopenglishsongs.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.newtopenglishsongs.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }

            // Reached only after both streams are closed, so the file has been written out.
            send(reply("com.example.newtopenglishsongs.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            // A partial file is not left behind.
            file.delete();

            Intent error = reply("com.example.newtopenglishsongs.FileDownloader.broadcast.ERROR", intent);
            // Some IOExceptions carry no message, so toString gives at least the exception's class
            // name.
            error.putExtra("com.example.newtopenglishsongs.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) {
                // Runs on success and on failure, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
