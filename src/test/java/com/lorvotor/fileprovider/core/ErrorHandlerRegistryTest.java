package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An error without a descriptor of its own is shown with its nearest registered superclass's.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerRegistryTest {

	@Test
	public void findsTheDescriptorOfTheNearestRegisteredType() throws Exception {
		// the entries that the app's start (ProviderBootstrap) registers
		Screens.startApp();
		ErrorHandlerRegistry registry = ErrorHandlerRegistry.getInstance();

		// Generic failures offer support, connectivity failures a retry.
		assertTrue(registry.findHandler(FPGenericException.fromThrowable(new RuntimeException())).hasSupportOption());
		assertTrue(registry.findHandler(new FPConnectivityException("offline", null)).isRetryable());

		// An item not found has no entry of its own and falls back to the plain FPException one.
		SmbInputValidator plain = registry.findHandler(new FPItemNotFoundException());
		assertEquals(R.string.error, plain.getTitleResId());
		assertFalse(plain.isRetryable());
		assertFalse(plain.hasSupportOption());
	}
}
