/*
 * End action of SwipeViewGroup's animation that reports ENTERING for nextView.
 */
package com.fenbefen.gps.gl;

final class SwipeEnterTask implements Runnable {
    final SwipeViewGroup owner;

    SwipeEnterTask(SwipeViewGroup owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SwipeEnterTask.this.owner.notifyTransition(TransitionEvent.ENTERING, SwipeEnterTask.this.owner.nextView);
    }
}
