/*
 * Handles download requests one at a time on the IntentService worker thread. CANCEL intents are
 * read earlier, on the main thread, in onStartCommand, where they record a cancel time per URI in
 * cancelTimes; the worker checks that map before connecting and between chunks. A download is
 * written to TO_PATH plus .part and renamed onto TO_PATH only when complete, so the target is
 * never left half written. Every outcome is a local broadcast ending in DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from
 * the request.
 */
package com.moe.anasheed;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into a temp file beside TO_PATH and moves it to TO_PATH once it is whole,
 * one request at a time, reporting by local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.moe.anasheed.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.moe.anasheed.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.moe.anasheed.extra.";
    /**
     * At most one PROGRESS broadcast per 500 ms. The first chunk is always reported because
     * lastProgressTime starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * The latest cancel time of each URI; a download of it requested until then stops. Written
     * on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    static String tempPathOf(String toPath) {
        // Example: /dir/song.mp3 becomes /dir/song.mp3.part. AudioCacheMap.generateTempPath uses
        // this too, so both agree on the name.
        return toPath + ".part";
    }

    /**
     * CANCEL is acted on here, on the main thread, so it reaches the download that the worker
     * thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // Without a TIMESTAMP the cancel time is now, which cancels every request for that URI
            // made up to this moment.
            long cancelTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
            // Stored only if later than the one already held: with 100 stored, a cancel at 90
            // leaves 100, so the latest time is kept.
            if (uri != null && !isCancelled(uri, cancelTime)) {
                cancelTimes.put(uri, cancelTime);
            }
        }
        // super still queues the CANCEL intent like any other; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any cancel recorded for its URI stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(uri, timestamp)) {
            send(resultIntent(intent, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        File temp = new File(tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, 206 included, gives an ERROR such as
            // "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            send(resultIntent(intent, "DOWNLOADING"));
            // getContentLength returns -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            // Both streams are closed on leaving the block, before the temp file is deleted or
            // renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked after each read and before writing, so the chunk read when the
                    // cancel arrives is thrown away.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        Intent progress = resultIntent(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            if (cancelled) {
                // The partial temp file is removed; any existing target file is untouched.
                temp.delete();
                send(resultIntent(intent, "CANCELLED"));
                return;
            }
            if (!temp.renameTo(target)) {
                // A failed rename becomes an IOException, so the catch below deletes the temp file
                // and sends ERROR.
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            sendDownloaded(intent);
        } catch (IOException e) {
            // Also reached when the temp file was never created; delete then just returns false.
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: with a cancel recorded at 100, requests stamped 90 and 100 are cancelled and
        // one stamped 110 is not.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent resultIntent(Intent request, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies these three extras from the request so receivers can match each result to its
        // download and cache file; a missing extra is copied as null.
        for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            intent.putExtra(EXTRA_PREFIX + name, request.getStringExtra(EXTRA_PREFIX + name));
        }
        return intent;
    }

    private void sendDownloaded(Intent request) {
        Intent intent = resultIntent(request, "DOWNLOADED");
        // The autoplay extras are passed on only with DOWNLOADED.
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = resultIntent(request, "ERROR");
        // ERROR_MESSAGE holds the HTTP status, the content type or the exception text.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
