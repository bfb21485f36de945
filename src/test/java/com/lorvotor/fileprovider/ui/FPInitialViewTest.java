/*
 * Checks that FPInitialView turns a provider exception into its error screen: the title and text,
 * plus retry and "Get support" buttons chosen by the SmbInputValidator registered for the
 * exception's class. The test registers two validators in ErrorHandlerRegistry and points
 * CoreRegistry's error handler at the reported list. It then shows one generic and one
 * connectivity error through show(), clicking the visible button each time.
 */
package com.lorvotor.fileprovider.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.utils.AppContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A provider error shown in the navigator's initial view, with the retry and "Get support"
 * actions its descriptor allows.
 */
@RunWith(RobolectricTestRunner.class)
public class FPInitialViewTest {

	/**
	 * Receives every throwable that the "Get support" button passes to CoreRegistry's error
	 * handler.
	 */
	private final List<Throwable> reported = new ArrayList<>();
	private int retries;

	/**
	 * Each call builds a new view with no attribute set but the same retry action, so retries adds
	 * up across all views shown in one test.
	 */
	private View show(Context context, FPException error) {
		FPInitialView view = new FPInitialView(context, null);
		view.showException(error, new ClickAction() {
			@Override
			protected void onAction() {
				retries++;
			}
		});
		return view;
	}

	@Test
	public void offersSupportForAGenericErrorAndRetryForAConnectionError() {
		Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(context);
		// As ProviderBootstrap registers them; "Get support" reaches the app's error listener.
		ErrorHandlerRegistry.getInstance().register(FPConnectivityException.class,
				new SmbInputValidator(R.string.connection_error_title, R.drawable.ic_error_connection_small, R.drawable.ic_error_connection, false, true));
		// Going by the assertions below, the last two flags (true, false) leave "Get support"
		// visible and hide retry, and (false, true) do the reverse.
		ErrorHandlerRegistry.getInstance().register(FPGenericException.class,
				new SmbInputValidator(R.string.error, R.drawable.ic_error_general_small, R.drawable.ic_error_general, true, false));
		CoreRegistry.getInstance().setErrorHandler(reported::add);

		FPGenericException failure = FPGenericException.fromThrowable(new IOException("disk full"));
		View generic = show(context, failure);
		assertEquals("Error", ((TextView) generic.findViewById(R.id.error_title)).getText().toString());
		// The text shown is the generic message, not the wrapped cause's "disk full".
		assertEquals("The operation could not be completed.", ((TextView) generic.findViewById(R.id.error_text)).getText().toString());
		assertEquals(View.GONE, generic.findViewById(R.id.retry_button).getVisibility());
		generic.findViewById(R.id.report_button).performClick();
		// The handler gets the very exception instance that was shown.
		assertEquals(failure, reported.get(0));

		View offline = show(context, new FPConnectivityException("The server cannot be reached.", null));
		assertEquals(View.GONE, offline.findViewById(R.id.report_button).getVisibility());
		offline.findViewById(R.id.retry_button).performClick();
		// Only the offline view's retry button was clicked, so the count is 1.
		assertEquals(1, retries);
	}
}
