/*
 * Downloads a file from a URI to a path on the IntentService worker thread, one queued request at
 * a time, and reports each stage through local broadcasts. onHandleIntent reads the request extras
 * and calls download. download holds a wifi lock and hands the transfer to DownloadUtils with a
 * ProgressListener, and onHandleIntent then broadcasts the outcome. A cancel intent is acted on at
 * once in onStartCommand on the main thread, which sets volatile flags that the worker and the
 * listener read, so the listener returns the flag from its next progress callback. Broadcasts copy
 * the extras of the intent that triggered them alongside the URI.
 */
package com.pridania.ramadhan_playstore1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.pridania.ramadhan_playstore1.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.pridania.ramadhan_playstore1.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.pridania.ramadhan_playstore1.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.pridania.ramadhan_playstore1.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pridania.ramadhan_playstore1.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.pridania.ramadhan_playstore1.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.pridania.ramadhan_playstore1.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.pridania.ramadhan_playstore1.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.pridania.ramadhan_playstore1.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.pridania.ramadhan_playstore1.extra.TIMESTAMP";
    public static final String BROADCAST_DOWNLOADING = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.PROGRESS";
    /**
     * Obtained in onCreate, before any intent reaches onHandleIntent; its broadcasts stay inside
     * this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URI of the request being handled, written by the worker thread and compared by
     * onStartCommand on the main thread to decide whether a cancel applies.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request, 0 when the request carries none; a cancel whose own
     * timestamp is older than this is ignored.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set once onStartCommand has broadcast CANCELLED, so that the worker does not broadcast it
     * again.
     */
    private volatile boolean cancelBroadcast;
    /**
     * Listener of the transfer in progress, replaced for each download; onStartCommand and
     * onDestroy set its cancelled flag from another thread.
     */
    volatile ProgressListener progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sourceIntent)
    {
        // Returns null without broadcasting; onHandleIntent has already rejected these cases with
        // an ERROR broadcast.
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);

        // For a directory target the file name is derived from the URI with URLUtil and the file
        // goes inside that directory; the IllegalArgumentException below is not caught in this
        // class.
        if (toFile.isDirectory())
        {
            //determine filename from uri
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, fileName);
        }

        // An existing file is returned as it is, so onHandleIntent still broadcasts DOWNLOADED for
        // it with no transfer and no DOWNLOADING broadcast.
        if (!overwrite && toFile.exists())
            return toFile;

        //acquire a full wifi lock for the duration of the download to keep the wifi radio on
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            // Without reference counting, one release undoes the acquire; a failed acquire is only
            // logged and the download goes ahead without the lock.
            if (wifiLock != null)
            {
                //do not refcount the lock
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            final String toPathFinal = toFile.getAbsolutePath();

            //notify downloading about to start
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathFinal);
            broadcastManager.sendBroadcast(intent);

            // A fresh listener for each download, holding a copy of the request intent; it is
            // published in the field so a cancel arriving mid-transfer can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));

            // The transfer runs synchronously on this worker thread; the listener supplies the
            // chunk size and receives the total and each progress value.
            DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        }
        catch (IOException e)
        {
            // An I/O failure is reported as ERROR and yields null, so onHandleIntent sends no
            // DOWNLOADED broadcast for it.
            e.printStackTrace();

            broadcastError(fromUri, e.getMessage(), sourceIntent);

            return null;
        }
        finally
        {
            // Released only if still held, since the acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * 2 MB, 2,097,152 bytes, the smallest step between progress broadcasts.
     */
    private static final long UPDATE_MIN_CHUNKSIZE = 2 * 1048576; //2MB minimum
    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts and hands the cancel flag back as the
     * result of each progress callback.
     */
    final class ProgressListener implements DownloadUtils.DownloadListener
    {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        /**
         * Written from other threads by onStartCommand and onDestroy.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // determine an acceptable chunk size to allow updates on every downloaded chunk
        @Override
        public final int getChunkSize()
        {
            // Five percent of the total, but never below 2 MB: a 100 MB total gives 5 MB chunks,
            // about 20 updates; a 10 MB total gives 0.5 MB, so the 2 MB floor wins; a total never
            // set stays 0 and also gives 2 MB.
            return (int)Math.max(totalBytes * 0.05, UPDATE_MIN_CHUNKSIZE);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no further PROGRESS is sent; the flag itself is returned to
            // DownloadUtils.
            if (!cancelled)
                sendProgressUpdate(fromUri, progressBytes, totalBytes, sourceIntent);

            return cancelled;
        }
    }
    private void sendProgressUpdate(String fromUri, long progress, long total, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        //notify downloading about progress
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the extras of the given intent; when called from onStartCommand that is the cancel
     * intent, not the original request.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        //notify downloading cancelled
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        //notify downloading error
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        //get the broadcastMgr
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags the worker and any running listener, so a transfer cut short by destruction ends
        // in onHandleIntent as CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // itself once the queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Defaults to 0 when the request has no timestamp, which makes any cancel for this URI
		// pass the timestamp check.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result even if the file finished; CANCELLED is sent here only
        // when onStartCommand has not already sent it.
        if (cancelled)
        {
            if (!cancelBroadcast)
                broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means download already broadcast an error, so nothing more is sent.
        if (toFile != null)
        {
            //notify downloading complete
            String toPathFinal = toFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPathFinal);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
				String aFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel applies unless both timestamps are set and the cancel's is older: with
				// current 500, a cancel stamped 400 is ignored, while 500, 600 or 0 applies.
				boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running; one with a URI must be
                // non-empty and name the current download.
                if (aFromUri == null || (aFromUri.length() > 0 && aFromUri.equals(fromUri) && timestampValid))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Broadcast at once from the main thread; cancelBroadcast then keeps the
                    // worker from sending it again, and stopSelf ends the service.
                    broadcastCancelled(fromUri, intent);
                    cancelBroadcast = true;
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued to the worker, where onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
