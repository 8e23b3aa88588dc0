/*
 * Clamps the step index into the two-entry delay table and returns that step's delay; for example,
 * index 5 becomes 1 and gives 600000.
 */
package app.reservation;

import android.content.Context;

public class BackoffPolicy extends IndexedPolicy {
    private static final int[] delays = new int[]{0, 600000};

    public BackoffPolicy(Context context, int index) {
        super(index);
        if (this.index < 0) {
            this.index = 0;
        }
        if (this.index >= delays.length) {
            this.index = delays.length - 1;
        }
    }

    public int getStepCount() {
        return delays.length;
    }

    public long getDelay() {
        return delays[this.index];
    }
}
