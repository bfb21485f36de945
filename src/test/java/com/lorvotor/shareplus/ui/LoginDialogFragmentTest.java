/*
 * Checks that a credential prompt still showing when its activity is recreated does not come back
 * with the new activity.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The credential prompt that the SMB and web sign-ins show.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

	@Test
	public void aPromptOpenWhenTheScreenTurnsIsClosedWithIt() {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		LoginDialogFragment dialog = LoginDialogFragment.newInstance(new ItemFields(), R.string.remote_config_credentials_title,
				R.drawable.ic_error_access_small, "Sign in", false);
		// A no-op callback, set before the prompt is shown.
		dialog.setCallback((user, password) -> { });
		dialog.show(screen.get().getFragmentManager(), "login");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Recreate stands in for the screen turning; the fragment tagged "login" must be gone
		// afterwards.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.get().getFragmentManager().findFragmentByTag("login"));
	}
}
