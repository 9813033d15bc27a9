/*
 * Downloads over HTTP into a locked file on the thread that calls run, then reports the result to
 * the listener. The request asks for a range that starts at the file's current length. The body is
 * read in 1024-byte pieces, and downloaded and remaining are updated for each progress callback.
 * Non-2xx responses and exceptions are recorded as failures with the app's data manager. cancel
 * sets a volatile flag that the read loop checks.
 */
package com.fenbefen.gps.tilecache;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.util.ProgressTask;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;

/**
 * Downloads one URL into a file and reports progress and the outcome to a DownloadTaskListener,
 * passing the tag back unchanged.
 */
public class DownloadTask
    implements ProgressTask {

    private URL url;
    private String path;
    private long downloaded;
    private DownloadTaskListener listener;
    private long remaining;
    private Object tag;
    private volatile boolean cancelled;
    private int priority;
    private boolean readOnly;
    private final int bufferSize;
    private final String label;

    public final URL getUrl()
    {
        return url;
    }

    public DownloadTask(Object tag, String label, URL url, 
            String path, DownloadTaskListener listener)
    {
        cancelled = false;
        this.tag = tag;
        this.label = label == null ? DownloadTask.class.getSimpleName() : label;
        this.url = url;
        this.path = path;
        bufferSize = 1024;
        this.listener = listener;
        remaining = -1;
    }

    @Override
    public void run()
    {
        boolean downloadSuccess = download();
        if(listener != null)
            listener.onFinished(this, tag, downloadSuccess, false);
    }

    private boolean download() {
        InputStream httpInputStream = null;
        File targetFile = new File(path);
        // Because the target is deleted first, writing starts from an empty file and the Range
        // header normally reads "bytes=0-".
        targetFile.delete();
    
        RandomAccessFile randomAccessFile = null;
        FileLock fileLock = null;
        try {
    
            randomAccessFile = new RandomAccessFile(targetFile, "rw");
    
            // Lock the file
            fileLock = randomAccessFile.getChannel().lock();
    
            // Check how much data we already have
            downloaded = targetFile.length();
            // Places the write position after any existing data, to match the Range request.
            randomAccessFile.seek(downloaded);
    
            // Setup request
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
    
            // Connect
            connection.connect();
            // Any status outside 200–299 fails; 206 partial content passes.
            if (connection.getResponseCode()/100 != 2) {
                FidgetApplication.getDataManager().recordFailure();
                return false;
            }
    
    
            int contentLength = connection.getContentLength();
            // A missing or zero Content-Length returns false without recording a failure.
            if (contentLength <= 0) {
                return false;
            }
    
    
            // remaining is set only on the first run, from that response's length.
            if (remaining == -1)
                remaining = contentLength;

            byte[] buffer = new byte[bufferSize];
    
    
            httpInputStream = connection.getInputStream();
    
            // Download loop
            while(!cancelled) {
    
                int bytesRead = httpInputStream.read(buffer);
                if (bytesRead == -1) {
                    break; // download complete
                }
    
                // Write received data to the file
                randomAccessFile.write(buffer, 0, bytesRead);
    
                downloaded += bytesRead;
                // For example, a 3000-byte body is read as 1024, 1024 and 952 bytes, so remaining
                // goes 1976, 952, 0.
                remaining -= bytesRead;
    
    
                if (listener != null)
                    listener.onProgress(tag, downloaded, remaining);
            }
    
            // Clearing the flag lets a later run of the same task proceed; run still reports false
            // to the listener.
            if (cancelled) {
                cancelled = false;
                return false;
            } else {
                if (readOnly)
                    targetFile.setReadOnly();
            }
    
        } catch (Exception ex) {
            FidgetApplication.getDataManager().recordFailure();
            return false;
        } finally {
            // Release file lock and close file
            if (fileLock!= null) try {
                fileLock.release();
            } catch (Exception ex) {
            }
            if (randomAccessFile!= null) try {
                randomAccessFile.close();
            } catch (Exception ex) {
            }
            // Close the http stream
            if (httpInputStream != null) {
                try {
                    httpInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    
        // Success
        return true;
    }

    @Override
    public final boolean isFinished()
    {
        return false;
    }

    @Override
    public final int getProgress()
    {
        // Returns the priority set by setPriority, which CachedTileLoader updates when a pending
        // tile is requested again.
        return priority;
    }

    public final void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * Stops a running download and reports an aborted finish to the listener.
     */
    @Override
    public final void cancel()
    {
        // The flag is volatile, so the downloading thread sees it at its next loop check.
        cancelled = true;
        if(listener != null)
            listener.onFinished(this, tag, false, true);
    }


}
