package com.fenbefen.gps;

/**
 * Delivers one progress/remaining pair to the activity on the main thread.
 */
final class ProgressRunnable implements Runnable {

    private final long progress;
    private final long remaining;
    final LinkDownloadListener listener;

    ProgressRunnable(LinkDownloadListener listener, long progress, long remaining) {
        super();
        this.listener = listener;
        this.progress = progress;
        this.remaining = remaining;
    }

    @Override
    public final void run() {
        listener.activity.updateProgress(progress, remaining);
    }

}
