package com.fenbefen.gps.fidget;

final class ResetScaleTask2 implements Runnable {
    final BearingFidget scene;

    ResetScaleTask2(BearingFidget scene) {
        this.scene = scene;
    }

    /**
     * Clears offset so that later ScaleHandler updates rotate the quad by zero.
     */
    public final void run() {
        scene.offset = 0.0F;
    }
}
