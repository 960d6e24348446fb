package com.fensavan.iphoneringtone.iringtonex;

/**
 * Holds the task that blinks the time while a stream plays.
 */
final class BlinkTimer {
    /**
     * Final, so a holder always runs the one task it was made with.
     */
    final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
