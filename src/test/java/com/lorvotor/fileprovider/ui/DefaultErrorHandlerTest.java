package com.lorvotor.fileprovider.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.utils.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A provider that needs a sign-in: the error handler hands the request to the provider's
 * authenticator through the AuthRouter, and the action is retried once sign-in completes.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultErrorHandlerTest {

	/** A host activity, as the app's activities are. */
	public static final class Host extends Activity implements ActivityResultRegistry {
		@Override
		public void addListener(ActivityResultListener listener) {
		}

		@Override
		public void removeListener(ActivityResultListener listener) {
		}
	}

	private final List<String> signIns = new ArrayList<>();
	private int retries;

	@Test
	public void retriesAfterTheProviderSignsIn() {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		AuthRouter router = new AuthRouter();
		FileProviderRegistry.getInstance().setCoreHelper(router);
		// The provider's sign-in, kept minimal: it completes at once.
		router.registerAuthenticator("Smb", new AuthenticationHandler() {
			@Override
			public <TActivity extends Activity & ActivityResultRegistry> void authenticate(TActivity activity, String id,
					FPAuthenticationNeededException e, CompletionCallback callback) {
				signIns.add(id + ": " + e.getMessage());
				callback.complete();
			}
		});
		Host host = Robolectric.buildActivity(Host.class).get();

		new DefaultErrorHandler(null).handle(new FPAuthenticationNeededException("Sign in to nas", null), host,
				"Smb_//nas/docs/a.docx", () -> retries++);

		assertEquals("Smb_//nas/docs/a.docx: Sign in to nas", signIns.get(0));
		assertEquals(1, retries);
	}
}
