/*
 * Concrete, empty subclass of the stub provider, inheriting its no-data onCreate and query.
 */
package com.lorvotor.shareplus.logic.sync;

public final class SyncContentProvider extends StubContentProvider {
	
}
