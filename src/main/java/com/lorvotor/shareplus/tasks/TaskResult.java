package com.lorvotor.shareplus.tasks;

/**
 * Result of a task operation.
 */
public final class TaskResult {
	/**
	 * The boolean constructor leaves error null, so a failed result may carry no exception. The
	 * exception constructor always means failure.
	 */
	private boolean success;
	private Exception error;

	/**
	 * Create a new result with the given success.
	 * 
	 * @param success
	 *            Whether the operation is successful.
	 */
	public TaskResult(boolean success) {
		this.success = success;
	}

	/**
	 * Create a new result as failed due to given error.
	 */
	public TaskResult(Exception error) {
		this.error = error;
		this.success = false;
	}

	/**
	 * @return Whether the operation is successful.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return Exception thrown during the operation, or null if there are no
	 *         errors.
	 */
	public Exception getError() {
		return error;
	}
}
