/*
 * Keeps one registry of track files found on storage and exposes the ON_DISK ones as a sorted
 * child list. scanStorage walks directories, creates or reuses a GpsFile per match through
 * getOrCreateFile and records writable parent folders in folders. rebuildSortedList then filters
 * allFiles into diskFiles and sorts them by sortType. getChildren serves a cached array snapshot;
 * mutations set files to null and call markChanged so listeners hear of it on the next
 * TreeNode.notifyPendingChanges.
 */
package com.fenbefen.gps.cache;

import android.os.Build;
import android.os.Environment;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.fidget.FileFidget;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.ScrollableListLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public final class FileManager extends TreeNode {
    /**
     * Matched against the lowercased text after the last dot of a file name.
     */
    static final String[] extensions = {
            "gpx", "kml", "kmz", "igc"
    };
    /**
     * Lazy snapshot of diskFiles; null means getChildren must rebuild it.
     */
    GpsFile[] files;
    private ArrayList diskFiles = new ArrayList();
    /**
     * Every known file, whatever its state; diskFiles is the sorted ON_DISK subset.
     */
    private ArrayList allFiles = new ArrayList();
    SortType sortType = SortType.ByDate;
    Runnable refreshTask = new RefreshTask(this);
    final FolderRoot folders = new FolderRoot(this);

    public FileManager() {
        String sort = FidgetApplication.getPrefsManager().getString(PrefKey.SortType);
        try {
            // A missing or unknown stored name makes valueOf throw; the exception is swallowed and
            // ByDate stays.
            sortType = SortType.valueOf(sort);
        } catch(Exception e) {}
        folders.addFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
        folders.addFolder(new File(Environment.getExternalStorageDirectory(), "export").getAbsolutePath());

    }

    /**
     * Lookup goes through matchesFile (name, modification time, length), so a file seen again
     * returns the existing entry with its state untouched. New entries do not show in getChildren
     * until rebuildSortedList runs.
     */
    public synchronized GpsFile getOrCreateFile(File f, FileState state) {
        for(int i=0; i<allFiles.size(); i++) {
            GpsFile file = (GpsFile) allFiles.get(i);
            if(file.matchesFile(f)) {
                return file;
            }
        }
        String path = f.getAbsolutePath();
        try {
            // Falls back to the absolute path if canonicalising fails.
            path = f.getCanonicalPath();
        } catch(IOException e) {
            e.printStackTrace();
        }
        GpsFile result = new GpsFile(this, f, path);
        result.setState(state);
        allFiles.add(result);
        return result;
    }

    /**
     * Removes only the first match; returns null when nothing matches.
     */
    private synchronized GpsFile removeListedFile(File f) {
        for(int i=0; i<allFiles.size(); i++) {
            GpsFile file = (GpsFile) allFiles.get(i);
            if(file.matchesFile(f)) {
                allFiles.remove(i);
                return file;
            }
        }
        return null;
    }

    public TreeNode getParent() {
        return null;
    }

    public synchronized TreeNode[] getChildren() {
        if(files == null) {
            files = (GpsFile[]) diskFiles.toArray(new GpsFile[diskFiles.size()]);
        }
        return files;
    }

    public NodeType getType() {
        return NodeType.FILES;
    }

    public void addChild(TreeNode child) {
        // Entries enter allFiles only through getOrCreateFile, never as tree children.
        throw new RuntimeException();
    }

    // Scans the external storage and the storage roots for track files, at most 10 directory
    // levels deep.
    public void scanStorage() {
        // One set of canonical paths is shared by all scans, so a directory reachable from several
        // roots or through links is walked once.
        HashSet checked = new HashSet();
        scanDirectory(Environment.getExternalStorageDirectory(), checked, 10);
        if(Build.VERSION.SDK_INT >= 16) {
            String f = new File("/storage/emulated").getAbsolutePath();
            // Pre-marking this path stops the /storage walk from descending into it.
            checked.add(f);
            scanDirectory(new File("/storage"), checked, 10);
        } else {
            scanDirectory(new File("/mnt"), checked, 10);
        }
        // Rebuilds at once on the calling thread so newly found files appear.
        requestRefresh(false);
    }

    private synchronized GpsFile registerFolderOf(GpsFile file) {
        files = null;
        GpsFile result = null;
        // Files still pending import are left out; the method then returns null and changes
        // nothing beyond the cleared cache.
        if(!ImportThread.isPending(file)) {
            result = file;
            File f = result.getFile();
            File parent = f.getParentFile();
            // Parent folders are offered only when writable and not under the nav_items directory;
            // addFolder ignores paths already listed.
            if(file.getPath().indexOf("/com.fenbefen.gps/nav_items") < 0 && parent.canWrite()) {
                folders.addFolder(parent.getAbsolutePath());
            }
            markChanged();
        }
        return result;
    }

    public synchronized void setOnDisk(GpsFile file) {
        file.setState(FileState.ON_DISK);
        ScrollableListLayer mapModel = FidgetApplication.getFilesScreen();
        if(mapModel != null) {
            // getRenderable creates the renderable for this screen if none exists yet; its
            // positions are then reset.
            FileFidget fidget = (FileFidget) file.getRenderable((ComponentBase) mapModel);
            fidget.resetPositions();
        }
    }

    public synchronized GpsFile removeFile(File f) {
        GpsFile file = removeListedFile(f);
        if(file != null) {
            markChanged();
            files = null;
        }
        return file;
    }

    private void scanDirectory(File f, HashSet checked, int count) {
        // count is the remaining depth: scanStorage passes 10, so the start directory and nine
        // levels below it are read, and a call reaching 0 returns at once.
        if(count <= 0) {
            return;
        }
        File[] inners = f.listFiles();
        // listFiles returns null for unreadable paths or non-directories; those are skipped.
        if(inners != null) {
            for(int i=0; i<inners.length; i++) {
                File inner = inners[i];
                if(inner.isDirectory()) {
                    String path = null;
                    try {
                        path = inner.getCanonicalPath();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                    // A directory whose canonical path could not be read is skipped, as is any
                    // already visited.
                    if(path != null && !checked.contains(path)) {
                        checked.add(path);
                        scanDirectory(inner, checked, count-1);
                    }
                } else {
                    String name = inner.getName();
                    int dotIdx = name.lastIndexOf('.');
                    // dotIdx > 0 rejects names with no dot and names that begin with one, such as
                    // .gpx; Track.GPX yields gpx and is accepted.
                    boolean ok = dotIdx > 0;
                    if(ok) {
                        String ext = name.substring(dotIdx+1).toLowerCase();
                        ok = false;
                        for(int j=0; j<extensions.length; j++) {
                            if(extensions[j].equals(ext)) {
                                ok = true;
                                break;
                            }
                        }
                    }
                    if(ok) {
                        GpsFile file = getOrCreateFile(inner, FileState.ON_DISK);
                        // Folder registration happens only for files the track group holds no
                        // items for.
                        if(GPSService.getTrackGroup().getItems(file) == null) {
                            registerFolderOf(file);
                        }
                    }
                }
            }
        }
    }

    public void requestRefresh(boolean later) {
        // Deferred refreshes go to the main thread after 500 ms only while an activity is current;
        // otherwise the list is rebuilt synchronously.
        if(later && FidgetApplication.getCurrentActivity() != null) {
            FidgetApplication.postToMainThreadDelayed(refreshTask, 500);
        } else {
            rebuildSortedList();
        }
    }

    public SortType getSortType() {
        return sortType;
    }

    public SortType cycleSortType() {
        // Order is ByName, ByDate, ByPath, then back to ByName; the saved value is the enum name
        // the constructor reads back with valueOf.
        sortType = SortType.next(sortType);
        FidgetApplication.getPrefsManager().setValue(PrefKey.SortType, sortType.toString());
        requestRefresh(false);
        return sortType;
    }

    public synchronized void rebuildSortedList() {
        files = null;
        diskFiles.clear();
        for(Iterator i = allFiles.iterator(); i.hasNext();) {
            GpsFile file = (GpsFile) i.next();
            // Only ON_DISK entries are listed.
            if(file.state == FileState.ON_DISK) diskFiles.add(file);
        }
        Comparator comparator = null;
        switch(sortType) {
            case ByName:
                comparator = new ByNameComparator();
                break;
            case ByDate:
                comparator = new ByDateComparator();
                break;
            case ByPath:
                comparator = new ByPathComparator();
                break;
        }
        // Collections.sort is stable, so entries equal under the comparator, such as files with
        // the same modification time, keep their allFiles order.
        Collections.sort(diskFiles, comparator);
        markChanged();
    }

    public FolderRoot getFolders() {
        return folders;
    }


}
