package com.fenbefen.gps;

/**
 * Delivers one done/total progress pair to the activity on the main thread.
 */
final class ProgressRunnable implements Runnable {

    private final long done;
    private final long total;
    final DownloadListener outer;

    ProgressRunnable(DownloadListener downloadlistener, long l, long l1) {
        super();
        outer = downloadlistener;
        done = l;
        total = l1;
    }

    @Override
    public final void run() {
        outer.activity.updateProgress(done, total);
    }

}
