/*
 * Base activity for the add-server screens that inflates a fixed menu and routes its
 * test-connection, cancel and done items to three abstract hooks for subclasses to implement.
 */
package com.lorvotor.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.lorvotor.shareplus.R;

public abstract class AddServerActivity extends BaseActivity {
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_server_base_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Both menu methods are final, so subclasses cannot change them; any other item id falls
		// through to the superclass handler.
		switch (item.getItemId()) {
		case R.id.testConnection:
			onTestConnection();
			result = true;
			break;
		case R.id.cancel:
			onCancel3();
			result = true;
			break;
		case R.id.done:
			onDone();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	protected abstract void onTestConnection();

	protected abstract void onCancel3();

	protected abstract void onDone();
}
