/*
 * Posted by FileManager.requestRefresh; each run rebuilds the owner's sorted file list.
 */
package com.fenbefen.gps.cache;

final class RefreshTask implements Runnable {
    final FileManager owner;

    RefreshTask(FileManager fileManager) {
        owner = fileManager;
    }

    public void run() {
        owner.rebuildSortedList();
    }

}
