/*
 * Plain JUnit checks of IntervalTimer, whose window in nanoseconds runs from lastReset to
 * expiresAt, and of the two edge flags of EdgeDetector.
 */
package app.timing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingTest {

    @Test
    public void intervalTimerExpiresOutsideItsWindow() {
        IntervalTimer timer = new IntervalTimer(1000);
        assertFalse(timer.isExpired());
        // 1000 ms is 1_000_000_000 ns, so 999 ms after the reset is inside, while one past
        // expiresAt or one before lastReset is expired.
        assertFalse(timer.isExpiredAt(timer.lastReset + 999_000_000L));
        assertTrue(timer.isExpiredAt(timer.expiresAt + 1));
        assertTrue(timer.isExpiredAt(timer.lastReset - 1));

        timer.setPeriodMillis(0);
        // A zero period leaves no window, so the timer is expired at once.
        assertTrue(timer.isExpired());
    }

    @Test
    public void intervalTimerHoldsAWindowThatWrapsPastLongMax() {
        IntervalTimer timer = new IntervalTimer(1000);
        // Starting 0.5 s below Long.MAX_VALUE, the 1 s end overflows to a negative value; wrapped
        // marks this, so times on both sides of the overflow count as inside.
        timer.lastReset = Long.MAX_VALUE - 500_000_000L;
        timer.expiresAt = timer.lastReset + timer.periodNanos;
        timer.wrapped = true;
        assertFalse(timer.isExpiredAt(Long.MAX_VALUE));
        assertFalse(timer.isExpiredAt(Long.MIN_VALUE + 100));
        assertTrue(timer.isExpiredAt(timer.expiresAt + 1));
        assertTrue(timer.isExpiredAt(0));
    }

    @Test
    public void edgeDetectorKeepsRisingEdgeAndConsumesFallingEdgeOnce() {
        EdgeDetector flag = new EdgeDetector();
        flag.setInput(true);
        // The rising edge can be read again and again, while the falling edge reports once and
        // then clears.
        flag.setHigh();
        assertTrue(flag.hasRisingEdge());
        assertTrue(flag.hasRisingEdge());
        assertFalse(flag.consumeFallingEdge());

        flag.setInput(false);
        assertFalse(flag.isHigh());
        assertTrue(flag.consumeFallingEdge());
        assertFalse(flag.consumeFallingEdge());
        flag.setLow();
        assertFalse(flag.consumeFallingEdge());
    }
}
