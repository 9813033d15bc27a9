/*
 * Holds a BearingFidget so that zeroing its rotation offset can be queued and run later.
 */
package com.fenbefen.gps.fidget;

final class ResetOffsetTask implements Runnable {
    final BearingFidget scene;

    ResetOffsetTask(BearingFidget scene) {
        this.scene = scene;
    }

    /**
     * Clears offset so that later BearingRotationListener updates rotate the quad by zero.
     */
    public final void run() {
        scene.offset = 0.0F;
    }
}
