/*
 * Verifies that ConfigBroadcaster delivers a ConfigurationResult through LocalBroadcastManager
 * with the action and category a config receiver registers for, carried as a serializable extra.
 */
package com.lorvotor.shareplus.config.remote;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigBroadcasterTest {

	@Test
	public void resultReachesConfigReceiversInTheApp() {
		Context context = RuntimeEnvironment.getApplication();
		List<ConfigurationResult> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.lorvotor.shareplus.BROADCAST");
		// The filter demands this category as well as the action, so the broadcast intent must
		// carry both.
		filter.addCategory("com.lorvotor.shareplus.CONFIG");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add((ConfigurationResult) intent.getSerializableExtra("com.lorvotor.shareplus.config.RESULT"));
			}
		}, filter);

		new ConfigBroadcaster(context).broadcast(new ConfigurationResult(ConfigurationResult.State.FINISHED_OK, false));
		// LocalBroadcastManager.sendBroadcast hands delivery to the main looper; idling it runs
		// the delivery before the list is checked.
		ShadowLooper.idleMainLooper();

		assertEquals(1, received.size());
		assertEquals(ConfigurationResult.State.FINISHED_OK, received.get(0).getState());
	}
}
