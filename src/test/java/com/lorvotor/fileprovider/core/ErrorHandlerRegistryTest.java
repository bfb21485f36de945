package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An error without a descriptor of its own is shown with its nearest registered superclass's.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerRegistryTest {

	@Test
	public void findsTheDescriptorOfTheNearestRegisteredType() {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		ErrorHandlerRegistry registry = ErrorHandlerRegistry.getInstance();
		// Entries as ProviderBootstrap.registerExceptionMessages makes them.
		registry.register(FPAuthenticationNeededException.class,
				new SmbInputValidator(R.string.authentication_error_title, R.drawable.ic_error_access_small, R.drawable.ic_error_access, false, false));
		registry.register(FPConnectivityException.class,
				new SmbInputValidator(R.string.connection_error_title, R.drawable.ic_error_connection_small, R.drawable.ic_error_connection, false, true));
		registry.register(FPGenericException.class,
				new SmbInputValidator(R.string.error, R.drawable.ic_error_general_small, R.drawable.ic_error_general, true, false));
		registry.register(FPException.class,
				new SmbInputValidator(R.string.error, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, false));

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
