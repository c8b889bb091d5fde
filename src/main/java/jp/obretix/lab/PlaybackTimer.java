/*
 * Holds one countdown deadline in milliseconds, where 0 means no timer. start arms it, expire
 * fires it once by clearing the deadline and setting expired, and remaining reports whole seconds
 * left.
 */
package jp.obretix.lab;

final class PlaybackTimer {
    boolean expired;
    private long deadline;

    void start(long now, int minutes) {
        deadline = now + minutes * 60_000L;
        expired = false;
    }

    void startIfNeeded(long now, int minutes) {
        if (deadline == 0) {
            start(now, minutes);
        }
    }

    void clear() {
        deadline = 0;
        expired = false;
    }

    boolean running() {
        return deadline != 0;
    }

    boolean expire(long now) {
        if (deadline == 0 || now < deadline) {
            return false;
        }
        deadline = 0;
        expired = true;
        return true;
    }

    long remaining(long now) {
        // Rounds up, so 1,500 ms left gives (1500+999)/1000 = 2 seconds.
        return deadline == 0 ? 0 : Math.max(0, (deadline - now + 999) / 1000);
    }
}
