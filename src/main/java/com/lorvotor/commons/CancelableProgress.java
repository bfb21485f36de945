package com.lorvotor.commons;

/**
 * Cancelable Progress.
 * This class represents a Progress supporting Cancel Signal
 */
public final class CancelableProgress {

	/**
	 * Both parts are set only in the constructor and are not null-checked, so either is null if
	 * the caller passed null.
	 */
	private CancelSignal signal;

	private ProgressListener progress;

	/**
	 * Cancelable progress constructor.
	 * @param signal
	 *            - cancel signal
	 * @param progress
	 *            - progress listener
	 */
	public CancelableProgress(CancelSignal signal, ProgressListener progress) {
		this.signal = signal;
		this.progress = progress;
	}

	/**
	 * Return the cancel signal.
	 * @return cancel signal
	 */
	public CancelSignal getSignal() {
		return signal;
	}

	/**
	 * Return the progress listener.
	 * @return progress listener
	 */
	public ProgressListener getProgress() {
		return progress;
	}
}
