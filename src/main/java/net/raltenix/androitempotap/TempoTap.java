package net.raltenix.androitempotap;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Tap tempo: each tap after the first gives the BPM of the mean of the last few tap intervals.
 * A pause longer than RESET_MILLIS starts a new count.
 */
public class TempoTap {

    public interface OnBpmListener {
        void onBpm(float bpm);
    }

    private static final long RESET_MILLIS = 3000;
    private static final int MAX_INTERVALS = 4;

    private final ArrayDeque<Long> intervals = new ArrayDeque<>();
    private long lastTapMillis = -1;
    private OnBpmListener onBpmListener;

    public void setOnBpmListener(OnBpmListener onBpmListener) {
        this.onBpmListener = onBpmListener;
    }

    public void tap() {
        long nowMillis = SystemClock.uptimeMillis();
        long interval = nowMillis - lastTapMillis;
        // The first tap, or one after a pause over RESET_MILLIS, starts a new count and reports
        // nothing.
        if (lastTapMillis < 0 || interval > RESET_MILLIS) {
            intervals.clear();
        } else if (interval > 0) {
            // Zero intervals are skipped, so the sum below is never zero.
            intervals.addLast(interval);
            if (intervals.size() > MAX_INTERVALS) {
                intervals.removeFirst();
            }
        }
        lastTapMillis = nowMillis;
        if (!intervals.isEmpty() && onBpmListener != null) {
            long sum = 0;
            for (long i : intervals) {
                sum += i;
            }
            // Example: intervals 500, 500, 600 and 400 sum to 2000 ms, giving 60000 * 4 / 2000 =
            // 120 BPM.
            onBpmListener.onBpm(60000f * intervals.size() / sum);
        }
    }
}
