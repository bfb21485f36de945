/*
 * Checks the request cycle of DocumentRequestLoader for one URI. The first request reports both
 * ready and loading, and a repeat before any result reports ready but not loading. After onResult
 * records a failure with a message, the next request is not ready and carries that message, and
 * exactly one change notice for the URI reaches the content resolver.
 */
package com.lorvotor.shareplus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentRequestLoaderTest {

	@Test
	public void requestStartsOnceThenAnswersWithTheResultAndNotifies() throws InterruptedException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		DocumentRequestLoader loader = new DocumentRequestLoader(RuntimeEnvironment.getApplication());
		Uri uri = ProviderUris.buildUri("documents/document/site_1/children");
		try {
			DocumentRequestLoader.LoadResult first = loader.request(uri);
			assertTrue(first.isReady() && first.isLoading());
			DocumentRequestLoader.LoadResult second = loader.request(uri);
			assertTrue(second.isReady());
			assertFalse(second.isLoading());

			loader.onResult(uri, false, "Content no longer available");
			DocumentRequestLoader.LoadResult done = loader.request(uri);
			assertFalse(done.isReady());
			assertEquals("Content no longer available", done.getMessage());

			// The notice is awaited by polling for up to five seconds in 20 ms steps rather than
			// checked at once, so a notice sent after onResult returns still counts.
			long deadline = System.currentTimeMillis() + 5000;
			while (shadowOf(resolver).getNotifiedUris().isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
			assertEquals(uri, shadowOf(resolver).getNotifiedUris().get(0).uri);
		} finally {
			// stop runs in finally, so the loader is shut down even when an assertion fails.
			loader.stop();
		}
	}
}
