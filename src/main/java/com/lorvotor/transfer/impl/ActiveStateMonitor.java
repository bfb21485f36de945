/*
 * Tracks whether a data manager's sync or a sync manager is running, and tells ActiveListeners
 * when that combined state flips. The constructor registers this object with both sources, and
 * their callbacks drive notifyActive and notifyInactive. The cached active flag makes each
 * transition fire only once. isActive instead asks both sources directly, so it can briefly differ
 * from the last notification.
 */
package com.lorvotor.transfer.impl;

import com.lorvotor.fileprovider.sync.SyncListener;
import com.lorvotor.fileprovider.sync.SyncManager;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.LifecycleListener;
import com.lorvotor.transfer.ActiveListener;
import com.lorvotor.transfer.ActiveStateSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActiveStateMonitor implements ActiveStateSource, SyncListener, LifecycleListener {

	private DataManager service;
	private SyncManager fileSource;
	private List<ActiveListener> listeners;
	private boolean active;

	public ActiveStateMonitor(DataManager service, SyncManager fileSource) {
		this.service = service;
		this.fileSource = fileSource;
		// The copy-on-write list lets listeners add or remove themselves during a notification
		// without disturbing the loop.
		listeners = new CopyOnWriteArrayList<>();
		service.addLifecycleListener(this);
		fileSource.addListener(this);
	}

	@Override
	public final void addListener(ActiveListener active) {
		listeners.add(active);
	}

	@Override
	public final void removeListener(ActiveListener active) {
		listeners.remove(active);
	}

	@Override
	public final boolean isActive() {
		return service.isSyncRunning() || fileSource.isRunning();
	}

	/**
	 * Listeners run while this object's lock is held, so a start and a stop cannot interleave
	 * their notifications.
	 */
	private synchronized void notifyActive() {
		if (!active) {
			active = true;
			for (ActiveListener listener : listeners) {
				listener.onActive();
			}
		}
	}

	// Reports inactive only once neither source is still running.
	private synchronized void notifyInactive() {
		// Example: data sync finishes while the sync manager is still running. The recheck keeps
		// active true, and no onInactive goes out until a later stop or finish finds both sources
		// idle.
		if (active) {
			active = service.isSyncRunning() || fileSource.isRunning();

			if (!active) {
				for (ActiveListener listener : listeners) {
					listener.onInactive();
				}
			}
		}
	}

	@Override
	public final void onSyncPaused() {
	}

	@Override
	public final void onSyncResumed() {
	}

	@Override
	public final void onSyncStopped() {
		notifyInactive();
	}

	@Override
	public final void onSyncStarted() {
		notifyActive();
	}

	@Override
	public final void onSyncFinished() {
		notifyInactive();
	}
}
