/*
 * Measures a period with System.nanoTime. restart records a start and an end instant. The timer
 * counts as expired once the clock passes the end or reads earlier than the start.
 */
package app.timing;

public class IntervalTimer {
	public long       expiresAt =  0L;
	public long       lastReset =  0L;
	public long    periodNanos =  0L;
	/**
	 * Set when start plus period overflows long. Expiry then means after the wrapped end and
	 * before the start.
	 */
	public boolean    wrapped =  false;
	
	public IntervalTimer (long periodMillis) {
		// For example, 500 ms becomes 500,000,000 ns.
		periodNanos = periodMillis * 1000000L;
		this.restart();
	}
	public final boolean isExpiredAt (long now) {
		if (wrapped)
			return now > expiresAt && now < lastReset;
		 else
			return now > expiresAt || now < lastReset;
	}
	public boolean isExpired () {
		// With a zero period the timer counts as expired without reading the clock.
		if (expiresAt == lastReset) return true;
		
		long now = System.nanoTime();
		return this.isExpiredAt (now);
	}
	public void restart () {
		final long now = System.nanoTime();
		lastReset = now;
		expiresAt = lastReset + this.periodNanos;
		wrapped = expiresAt < now;
	}
	public void setPeriodMillis (long periodMillis) {
		periodNanos = periodMillis * 1000000L;
		this.restart();
	}
}
