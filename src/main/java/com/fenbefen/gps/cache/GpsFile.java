package com.fenbefen.gps.cache;

import com.fenbefen.gps.GPSService;

import java.io.File;

public final class GpsFile extends Selectable {
    private File file;
    private String path;
    final FileManager owner;
    final boolean inAppDir;
    FileState state;
    TreeNode[] emptyChildren = new TreeNode[0];

    public GpsFile(FileManager fileManager, File f, String path) {
        owner = fileManager;
        this.file = f;
        this.path = path;
        // A plain string prefix test on the path given at construction.
        inAppDir = path.startsWith(GPSService.getStorageDirectory());
    }
    public TreeNode getParent() {
        return owner;
    }

    public TreeNode[] getChildren() {
        return emptyChildren;
    }

    public NodeType getType() {
        return NodeType.FILE;
    }

    public void addChild(TreeNode child) {
        throw new RuntimeException();
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    /**
     * Called by the Close batch on a file just closed and set back on disk; it is parsed again
     * only when it is opened from the Files screen.
     */
    public void reload() {
    }

    /**
     * Returns -1 when no file is held.
     */
    public long getLastModified() {
        return file == null ? -1 : file.lastModified();
    }

    /**
     * Compares name, modification time and length, never the path. A null file never matches, and
     * an instance holding no file matches none.
     */
    public boolean matchesFile(File f) {
        if(f == null || file == null) return false;
        return f.getName().equals(file.getName()) && f.lastModified() == file.lastModified() && f.length() == file.length();
    }

    public void setState(FileState newState) {
        if(state != newState) {
            state = newState;
        }
    }

    public long getLength() {
        return file.length();
    }

    public String toString() {
        return path == null ? "EmptyGPSFile" : path;
    }
}
