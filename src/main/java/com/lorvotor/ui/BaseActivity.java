/*
 * Base activity that seals onCreate, onPause and onResume and forwards each one, after the
 * superclass call, to an overridable no-op hook. Subclasses therefore do their setup in initialize
 * and react to pausing and resuming in onPausing and onResuming. applyWindowOverlay is provided
 * for subclasses to call.
 */
package com.lorvotor.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseActivity extends FragmentActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState);
	}

	@Override
	protected final void onPause() {
		super.onPause();
		onPausing();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		onResuming();
	}

	protected void initialize(Bundle savedInstanceState) {
	}
	
	protected void onPausing() {
	}

	protected void onResuming() {
	}

	protected final void applyWindowOverlay() {
		// On API 18 the theme's window content overlay is applied as the content frame's foreground.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {

			View rootView = findViewById(android.R.id.content);

			if (rootView instanceof FrameLayout) {

				TypedValue tv = new TypedValue();

				// The drawable is applied only when the attribute resolves to a non-zero resource
				// id; otherwise the frame's foreground stays as it was.
				if (getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)) {
					if (tv.resourceId != 0) {
						((FrameLayout) rootView).setForeground(getResources().getDrawable(tv.resourceId));
					}
				}
			}
		}
	}
}
