/*
 * Runs each download request and each cancel as a task on one worker thread, so requests are
 * handled strictly in the order they arrive. The cancelled set is shared between onStartCommand,
 * which marks a URI, and the worker, which checks the mark before connecting and after each chunk
 * read. Each task stops the service with its own start id once it is done. Every outcome is sent
 * as a local broadcast that carries the request's extras, so a receiver can tell which request it
 * belongs to.
 */
package clar.hindimusic.luna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TEMP_PATH, one request after another on its own thread, and
 * moves the file to TO_PATH when it is complete. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras.
 * A response other than 200 or of a type in UNACCEPTABLE_MIME_TYPES is an error. action.CANCEL
 * stops the request for FROM_URI, running or queued, and removes its partial file.
 */
public class FileDownloader extends Service {

    /**
     * Minimum gap between PROGRESS broadcasts; the first chunk always sends one, because the last
     * progress time starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager localBroadcast;
    private ExecutorService executor;
    /**
     * A concurrent set, because the main thread adds marks while the worker thread reads and
     * removes them.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // A single thread keeps requests in order, so the unmarking task of a cancel runs only
        // after every request queued before that cancel.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
        if ("clar.hindimusic.luna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The mark stays until the requests queued before the cancel have seen it.
            cancelled.add(fromUri);
            // Queued behind the earlier requests, so those requests see the mark; a request that
            // arrives after the cancel does not.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    cancelled.remove(fromUri);
                    // stopSelf with a start id stops the service only when this is the most recent
                    // start, so later work keeps it alive.
                    stopSelf(startId);
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    stopSelf(startId);
                }
            });
        }
        // The service is not restarted with pending intents if the process is killed.
        return Service.START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
        File tempFile = new File(request.getStringExtra("clar.hindimusic.luna.extra.TEMP_PATH"));
        // A request cancelled while still queued ends here, without connecting and without
        // touching the temp file.
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("clar.hindimusic.luna.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                error(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("clar.hindimusic.luna.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                error(request, contentType);
                return;
            }
            // -1 when the server gives no length; TOTAL_BYTES is then left out.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk read after a cancel is not written.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = new Intent().putExtras(request);
                        progress.putExtra("clar.hindimusic.luna.extra.PROGRESS_BYTES", progressBytes);
                        if (totalBytes >= 0) {
                            progress.putExtra("clar.hindimusic.luna.extra.TOTAL_BYTES", totalBytes);
                        }
                        broadcast("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel during the transfer removes the partial file instead of moving it.
            if (cancelled.contains(fromUri)) {
                tempFile.delete();
                broadcast("CANCELLED", request);
            } else {
                String toPath = request.getStringExtra("clar.hindimusic.luna.extra.TO_PATH");
                // If the move fails, error reports the target path and removes the temp file.
                if (tempFile.renameTo(new File(toPath))) {
                    broadcast("DOWNLOADED", request);
                } else {
                    error(request, toPath);
                }
            }
        } catch (IOException e) {
            // Covers connect, read and write failures; error also removes any partial file.
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String detail) {
        // Every error path runs through here, so no partial file is left behind.
        new File(request.getStringExtra("clar.hindimusic.luna.extra.TEMP_PATH")).delete();
        Intent error = new Intent().putExtras(request);
        error.putExtra("clar.hindimusic.luna.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_download_file, request.getStringExtra("clar.hindimusic.luna.extra.FROM_URI"), detail));
        broadcast("ERROR", error);
    }

    private void broadcast(String event, Intent extras) {
        // The event name is part of the action, so a receiver registers for each event it wants.
        Intent broadcast = new Intent("clar.hindimusic.luna.FileDownloader.broadcast." + event);
        // A receiver's filter must include the default category, or this intent does not match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        localBroadcast.sendBroadcast(broadcast);
    }
}
