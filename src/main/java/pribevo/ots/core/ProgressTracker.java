package pribevo.ots.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * How many of a job's steps are done; advanced by the worker, read by the client thread.
 */
public final class ProgressTracker {

    private final int steps;
    private final AtomicInteger done = new AtomicInteger();

    public ProgressTracker(int steps) {
        this.steps = steps;
    }

    public void advance() {
        done.incrementAndGet();
    }

    /**
     * 0 to 1; a job of no steps counts as done.
     */
    public float fraction() {
        return steps <= 0 ? 1.0F : Math.min(1.0F, done.get() / (float) steps);
    }

}
