/*
 * Sets a fidget's depth, rotation and slide values back to zero, then deletes its item's source
 * file through that fidget.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.GpsFile;

final class ResetPositionTask implements Runnable {
    final BearingFidget scene;

    ResetPositionTask(BearingFidget scene) {
        this.scene = scene;
    }

    public final void run() {
        this.scene.depth.setValue(0.0);

        this.scene.rotationX.setValue(0.0);

        this.scene.slide.setValue(0.0);

        GpsFile file = this.scene.item.getSourceFile();
        this.scene.deleteFile(file);
    }
}
