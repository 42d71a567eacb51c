package com.norbeza.android.ikPlayer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Work queued from any thread and run later, in order, on the GL thread.
 */
class PendingThreadAider {
    private final ConcurrentLinkedQueue<Runnable> mPendings = new ConcurrentLinkedQueue<>();

    public void addToPending(Runnable runnable) {
        mPendings.add(runnable);
    }

    public void runPendings() {
        Runnable runnable;
        while ((runnable = mPendings.poll()) != null) {
            runnable.run();
        }
    }
}
