/*
 * AsyncTaskLoader base that caches the last result and runs the subclass's loadData on the
 * loader's background thread. Every result it drops, replaces or gets cancelled is passed to
 * onDeliver. It records the running thread so that cancelLoad can interrupt it and fire an
 * optional CancelCallback.
 */
package com.lorvotor.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {

	private CancelCallback cancelCallback;
        
	private T result;
	private Thread loadingThread;

	public AsyncLoader(Context context) {
		super(context);
	}

	public final void setCancelCallback(CancelCallback callback) {
		cancelCallback = callback;
	}

	@Override
	protected final void onStartLoading() {
		super.onStartLoading();

		// A cached result is delivered immediately, and a new load starts only when there is no
		// result yet or the content was marked as changed.
		if (result != null) {
			deliverResult(result);
		}

		if (result == null || takeContentChanged()) {
                    forceLoad();
		}
	}

	@Override
	public final void deliverResult(T data) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			deliverIfPresent(data);
		} else {
			T oldResult = result;
			result = data;

			if (isStarted()) {
				super.deliverResult(data);
			}

			// The replaced result goes to onDeliver only when it is a different object, so
			// redelivering the same instance does not hand it off.
			if (oldResult != null && oldResult != result) {
				deliverIfPresent(oldResult);
			}
		}

	}

	@Override
	public final void onCanceled(T data) {
		onPreDeliver(data);
		deliverIfPresent(data);
	}

	@Override
	protected final void onStopLoading() {
		cancelLoad();
	}

	@Override
	public final boolean cancelLoad() {
		boolean result = super.cancelLoad();

		synchronized (this) {
			if (loadingThread != null && !loadingThread.isInterrupted()) {
				loadingThread.interrupt();
			}
			// The callback fires only while a load is running, because loadInBackground clears the
			// thread in its finally block.
			if (cancelCallback != null && loadingThread != null) {
				cancelCallback.onCancel();
			}
		}

		return result;
	}

	@Override
	protected final void onReset() {
		super.onReset();

		onStopLoading();
		deliverIfPresent(result);
		result = null;
	}

	@Override
	public final T loadInBackground() {
		// Thread bookkeeping is synchronized on the loader, the same lock cancelLoad uses when it
		// reads the thread.
		synchronized (this) {
			loadingThread = Thread.currentThread();
		}

		try {
			return loadData();
		} finally {
			synchronized (this) {
				loadingThread = null;
			}
		}
	}

	private void deliverIfPresent(T data) {
		if (data != null) {
			onDeliver(data);
		}
	}

	protected void onDeliver(T data) {
		
	} 
	
	protected void onPreDeliver(T data) {
		
	}
	
	public final void reload() {
		forceLoad();
	}

	public abstract T loadData();

	public interface CancelCallback {
		void onCancel();
	}
}
