/*
 * Gives each upload its own cancel signal plus a listener that ignores progress reports, so
 * cancelling one upload never touches another.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;

public final class DefaultProgressFactory implements ProgressFactory {
	@Override
	public CancelableProgress createProgress() {
		return new CancelableProgress(new CancelSignal(),  new ProgressListener() {
			@Override
			public void onProgress(long completed, long total) {
			}});
	}
}
