/*
 * Imports GPS files on one background worker thread that drains two static queues. enqueue adds a
 * single file unless the track group already holds its items or it is already queued; the worker
 * parses that file with the parser chosen by its extension and adds each item to the track group.
 * enqueueAll queues a batch, whose files are dropped from the group, marked on disk and reloaded
 * together. Producers wake the worker through the pendingItems monitor; otherwise it waits 250 ms
 * while an activity is visible and 10 s when none is. After imports, the files that have items are
 * listed in .importedList.
 */
package com.fenbefen.gps.common;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.format.TrackFormat;
import com.fenbefen.gps.format.GpxTrackIO;
import com.fenbefen.gps.format.IgcFormat;
import com.fenbefen.gps.format.KmlFormat;
import com.fenbefen.gps.format.KmzFormat;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ImportThread extends Thread
{

    public ImportThread()
    {
        stopRequested = false;
    }

    public static void enqueue(GpsFile gpsfile)
    {
        synchronized(pendingItems)
        {
            if(GPSService.getTrackGroup().getItems(gpsfile) == null && !pendingItems.contains(gpsfile))
                pendingItems.add(gpsfile);
        }
        // Notifies even when the file was skipped, which only costs the worker an extra pass.
        notifyWorker();
    }

    /**
     * Appends every element with no duplicate or null check; the worker skips nulls when it drains
     * the batch.
     */
    public static void enqueueAll(GpsFile files[])
    {
        synchronized(pendingBatches)
        {
            int i = files.length;
            for(int j = 0; j < i; j++)
            {
                GpsFile gpsfile = files[j];
                pendingBatches.add(gpsfile);
            }
        }
        notifyWorker();
    }

    /**
     * Wakes the worker from its timed wait on pendingItems; batch producers also go through this
     * lock, because the worker waits only there.
     */
    private static void notifyWorker()
    {
        synchronized(pendingItems)
        {
            pendingItems.notifyAll();
        }
    }

    @Override
    public final void run()
    {
        // A RuntimeException ends only the current pass; the worker goes on with the queues.
        while(!stopRequested)
        {
            try
            {
                while(true)
                {
                    // Leaving this block with break itemTaken means currentItem holds a dequeued
                    // file to parse below. Falling through after the wait reaches the break that
                    // ends the inner loop, so stopRequested is checked again.
                    itemTaken:
                    {
                        synchronized(pendingItems)
                        {
                            if(pendingItems.size() != 0)
                            {
                                // currentItem is set and the head removed under the lock that
                                // enqueue and isPending use, so a file never looks both unqueued
                                // and not current.
                                currentItem = (GpsFile)pendingItems.get(0);
                                pendingItems.remove(0);
                                break itemTaken;
                            }
                        }
                        synchronized(pendingItems)
                        {
                            // Clearing currentItem while idle lets isPending report false for a
                            // finished file that produced no items.
                            currentItem = null;
                        }
                        GpsFile batch[];
                        synchronized(pendingBatches)
                        {
                            if(pendingBatches.size() > 0)
                            {
                                // Takes a snapshot and clears the queue, so producers can keep
                                // adding while the batch is processed outside the lock.
                                batch = (GpsFile[])pendingBatches.toArray(new GpsFile[pendingBatches.size()]);
                                pendingBatches.clear();
                            } else
                            {
                                batch = null;
                            }
                        }
                        if(batch != null)
                        {
                            // Every file is dropped from the group and marked on disk before any
                            // is reloaded; the refresh request and change mark fall between the
                            // two passes.
                            for(int i = 0; i < batch.length; i++)
                            {
                                GpsFile file = batch[i];
                                if(file != null)
                                {
                                    GPSService.getTrackGroup().removeItems(file);
                                    GPSService.getFileRegistry().setOnDisk(file);
                                }
                            }

                            GPSService.getFileRegistry().requestRefresh(true);
                            GPSService.getTrackGroup().markChanged();
                            for(int i = 0; i < batch.length; i++)
                            {
                                GpsFile file = batch[i];
                                if(file != null)
                                    file.reload();
                            }

                            // Persists the file list after the batch, so the removed files are no
                            // longer listed.
                            GPSService.getTrackGroup().save(getImportedListFile());
                        }
                        // poll more often while an activity is visible
                        synchronized(pendingItems)
                        {
                            try
                            {
                                pendingItems.wait(FidgetApplication.getCurrentActivity() != null ? 250 : 10000);
                            }
                            catch(InterruptedException interruptedexception)
                            {
                                // An interrupt ends the worker thread for good.
                                return;
                            }
                        }
                        break;
                    }

                    // The extension is the text after the last dot, lower-cased as FileManager does,
                    // so "GPX" finds the gpx parser. A path with no dot yields the whole path, and a
                    // file with no parser is skipped without a message.
                    String extension = currentItem.getPath().substring(currentItem.getPath().lastIndexOf('.') + 1).toLowerCase();
                    TrackFormat format = (TrackFormat)parsersByExtension.get(extension);
                    if(format != null)
                        try
                        {
                            ArrayList items;
                            try
                            {
                                // The parser receives the track group and the path. A null return,
                                // an exception or running out of memory all end in the same
                                // failure toast below.
                                items = format.parse(GPSService.getTrackGroup(), currentItem.getPath());
                            }
                            catch(Exception readError)
                            {
                                FlurryAgent.onError("file_read_error", currentItem.getPath(), readError);
                                items = null;
                            }
                            catch(OutOfMemoryError outofmemoryerror)
                            {
                                // Logs the file's length alongside its path.
                                FlurryAgent.logEvent("out_of_memory " + currentItem.getPath() + ", size " + currentItem.getLength());
                                items = null;
                            }
                            if(items == null)
                            {
                                ToastUtil.showToast(FidgetApplication.getInstance(), "Failed to read the file:\n" + currentItem);
                            } else
                            if(items.size() == 0)
                            {
                                ToastUtil.showToast(FidgetApplication.getInstance(), "Nothing is found in the file:\n" + currentItem);
                                EventLogger.logEvent("file_is_empty", "path", currentItem.getPath());
                            }
                            // An empty list passes this check, but the loop then does nothing.
                            if(items != null)
                            {
                                Iterator iterator = items.iterator();
                                int waypointCount = 0;
                                int trackCount = 0;
                                while(iterator.hasNext())
                                {
                                    GpsItem item = (GpsItem)iterator.next();
                                    // Items whose getTimestamp() value is zero or negative get the
                                    // file's last-modified time as their timestamp.
                                    if(item.getTimestamp() <= 0L)
                                        item.setTimestamp(currentItem.getLastModified());
                                    // A nameless item takes the file name without its extension,
                                    // e.g. track.gpx gives track, and the visible list screen gets
                                    // it through onItemTap. With no dot, substring(0, -1) throws;
                                    // the exception is printed and the item keeps a null name.
                                    if(item.getName() == null)
                                    {
                                        try
                                        {
                                            String fileName = currentItem.getFile().getName();
                                            item.setName(fileName.substring(0, fileName.lastIndexOf('.')));
                                            ScrollableListLayer activeScreen = FidgetApplication.getActiveScreen();
                                            if(activeScreen != null)
                                                activeScreen.onItemTap(item);
                                        }
                                        catch(Exception exception)
                                        {
                                            exception.printStackTrace();
                                        }
                                    }
                                    // addItem also links the item to its file, marks the file
                                    // opened and asks the file registry to refresh.
                                    GPSService.getTrackGroup().addItem(currentItem, item);
                                    item.markChanged();
                                    // The list is saved, and with autoFocus on the map moves to
                                    // the item, only when no other file is waiting. This runs for
                                    // each item, so while the queue stays empty the map ends on
                                    // the file's last item.
                                    if(pendingItems.size() == 0)
                                    {
                                        GPSService.getTrackGroup().save(getImportedListFile());
                                        if(autoFocus)
                                        {
                                            MapController.getInstance().moveToItem(item);
                                            if(item instanceof Waypoint)
                                                MapController.getInstance().setCurrentWaypoint((Waypoint)item, true);
                                        }
                                    }
                                    if(item instanceof Track)
                                        trackCount++;
                                    else
                                        waypointCount++;
                                    // The counts are cumulative and an event is logged after every
                                    // item, e.g. a file with two tracks and then a waypoint logs
                                    // "2 tracks and 1 wps" on its third item.
                                    EventLogger.logEvent("opened_" + extension, "items", (new StringBuilder(String.valueOf(trackCount))).append(" tracks and ").append(waypointCount).append(" wps").toString());
                                }
                            }
                        }
                        catch(Exception importError)
                        {
                            // Reached for exceptions thrown outside the inner parse try, such as
                            // while adding items or moving the map.
                            FlurryAgent.onError("cant_read_file", currentItem.getPath(), importError);
                            if(currentItem != null)
                                ToastUtil.showToast(FidgetApplication.getInstance(), "Can't read file " + currentItem);
                        }
                }
            }
            catch(RuntimeException runtimeexception)
            {
            }
        }
    }

    /**
     * Set once and not cleared here; from then on, each import that empties the queue moves the
     * map.
     */
    public static void enableAutoFocus()
    {
        autoFocus = true;
    }

    /**
     * Creates and starts a new worker on each call, replacing the stored reference.
     */
    public static void startWorker()
    {
        worker = new ImportThread();
        worker.setName("ImportThread");
        worker.start();
    }

    /**
     * True when the group already has items for the file, when the file is being parsed, or when
     * it waits in pendingItems; a file that is only in pendingBatches counts as not pending.
     */
    public static synchronized boolean isPending(GpsFile gpsfile)
    {
        boolean pending = true;
        if(!GPSService.getTrackGroup().hasItems(gpsfile))
        {
            synchronized(pendingItems)
            {
                if(currentItem != gpsfile && !pendingItems.contains(gpsfile))
                    pending = false;
            }
        }
        return pending;
    }

    public static TrackFormat getParser(String extension)
    {
        return (TrackFormat)parsersByExtension.get(extension);
    }

    /**
     * Lazily resolves .importedList in the app's private files directory; TrackGroup.save writes
     * one path per line into it.
     */
    public static File getImportedListFile()
    {
        if(importedListFile == null)
            importedListFile = new File(FidgetApplication.getInstance().getFilesDir(), ".importedList");
        return importedListFile;
    }

    /**
     * Single-file queue whose monitor also guards currentItem and serves as the worker's wait and
     * notify object.
     */
    private static ArrayList pendingItems = new ArrayList();
    /**
     * Batch queue, guarded by its own monitor.
     */
    private static ArrayList pendingBatches = new ArrayList();
    private static ImportThread worker;
    private static GpsFile currentItem;
    boolean stopRequested;
    static boolean autoFocus;
    /**
     * Keys are lower-case extensions, matching the lower-cased lookup in run; getParser passes its
     * argument through unchanged.
     */
    private static HashMap parsersByExtension;
    static File importedListFile;

    static 
    {
        parsersByExtension = new HashMap();
        parsersByExtension.put("gpx", new GpxTrackIO());
        parsersByExtension.put("kml", new KmlFormat());
        parsersByExtension.put("kmz", new KmzFormat());
        parsersByExtension.put("igc", new IgcFormat());
    }
}
