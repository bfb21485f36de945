/*
 * Checks AsyncView's two states: loading shows only the progress view, and setErrorInfo hides it
 * and fills the error panel with title, text, custom view and action buttons.
 */
package com.lorvotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncViewTest {

	@Test
	public void errorInfoShowsThePanelWithOnlyTheActionsThatCanRun() {
		Application app = RuntimeEnvironment.getApplication();
		AsyncView view = new AsyncView(app, null) {
		};
		view.showLoading();
		assertEquals(View.VISIBLE, view.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.error_container).getVisibility());

		// A one-element array lets the click lambda record the call, since a lambda can only
		// capture effectively final locals.
		boolean[] retried = new boolean[1];
		View details = new TextView(app);
		// The first action has a listener and drives the retry button, labelled from its string;
		// the second has a null listener, and the report button stays gone.
		view.setErrorInfo(new ErrorInfo(0, "Site unavailable", "The server address could not be found.", details,
				new ActionItem(R.string.get_support, v -> retried[0] = true), new ActionItem(R.string.get_support, null)));

		assertEquals(View.GONE, view.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.error_container).getVisibility());
		assertEquals("Site unavailable", ((TextView) view.findViewById(R.id.error_title)).getText().toString());
		assertEquals("The server address could not be found.",
				((TextView) view.findViewById(R.id.error_text)).getText().toString());
		// The custom view is placed as the first child of the custom content frame.
		assertEquals(details, ((FrameLayout) view.findViewById(R.id.custom_content)).getChildAt(0));
		Button retry = view.findViewById(R.id.retry_button);
		assertEquals("Get support", retry.getText().toString());
		retry.performClick();
		assertTrue(retried[0]);
		assertEquals(View.GONE, view.findViewById(R.id.report_button).getVisibility());
	}
}
