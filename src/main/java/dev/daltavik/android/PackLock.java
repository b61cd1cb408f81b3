/*
 * Coordinates, under one monitor, a count of running tool jobs and a flag for a shader layer build
 * so that the two never overlap. A build starts through tryLayer only when no job is counted and
 * no build is running. Jobs register with beginJob and end with endJob, and a running build polls
 * layerStopAsked so it can yield once any job has begun. A job that finds a build running can
 * block in awaitLayerEnd until endLayer clears the flag and wakes the waiters.
 */
package dev.daltavik.android;

/**
 * Keeps tool jobs and the shader layer build from running at the same time.
 */
final class PackLock {

    static final String WAITING = "Waiting for the shader build to end";

    private static final Object LOCK = new Object();
    private static int jobs;
    private static boolean layer;

    private PackLock() {
    }

    /**
     * Waits up to {@code timeout} ms for a running layer build to end; returns whether none runs.
     */
    public static boolean awaitLayerEnd(final long timeout) throws InterruptedException {
        // The deadline is fixed before the lock is taken, so time spent waiting for the monitor
        // counts against the timeout. The left <= 0 check returns the current state at once for a
        // timeout of 0 or less, and it keeps wait(0), which would block with no limit, from being
        // called.
        final long deadline = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            while (layer) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                LOCK.wait(left);
            }
            return !layer;
        }
    }

    /**
     * Counts a new job and returns whether a layer build is running.
     */
    public static boolean beginJob() {
        synchronized (LOCK) {
            jobs++;
            return layer;
        }
    }

    public static void endJob() {
        synchronized (LOCK) {
            // Guarded so that an unmatched endJob cannot drive the count below zero.
            if (jobs > 0) {
                jobs--;
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Ends the layer build and wakes those waiting for it.
     */
    public static void endLayer() {
        synchronized (LOCK) {
            layer = false;
            LOCK.notifyAll();
        }
    }

    public static boolean jobRunning() {
        synchronized (LOCK) {
            return jobs > 0;
        }
    }

    public static boolean layerRunning() {
        synchronized (LOCK) {
            return layer;
        }
    }

    /**
     * Whether a job has begun, so a running layer build should stop.
     */
    public static boolean layerStopAsked() {
        synchronized (LOCK) {
            return jobs > 0;
        }
    }

    /**
     * Starts a layer build unless a job or another build is running.
     */
    public static boolean tryLayer() {
        synchronized (LOCK) {
            if (jobs > 0 || layer) {
                return false;
            }
            layer = true;
            return true;
        }
    }
}
