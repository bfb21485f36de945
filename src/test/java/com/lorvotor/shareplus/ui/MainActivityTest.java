package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.remote.ConfigurationBackgroundService;
import com.lorvotor.shareplus.config.remote.RemoteConfigLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withoutLicenceTheLoadedConfigurationOpensNavigation() throws Exception {
		Screens.startApp();
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void aRemoteConfigurationThatFailsShowsItsDialog() throws Exception {
		SharePointServer server = SharePointServer.start(new ByteArrayInputStream("<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\"/></Server>".getBytes(StandardCharsets.UTF_8)), 0);
		try {
			Screens.startApp();
			startsWith(config(server.url() + "/config/missing.plist", false));
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			runConfigurationService();
			Screens.until(() -> ShadowDialog.getLatestDialog() != null && Screens.dialogText().contains(splash.getString(R.string.fetch_config_error_alert_msg)));
			// closing it goes on with the configuration the app has
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			runConfigurationService();
			Screens.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
			assertEquals(NavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aConfigurationThatMustLoadButCannotStopsTheApp() throws Exception {
		Screens.startApp();
		startsWith(config("", true));
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Screens.dialogText().contains(splash.getString(R.string.cannot_load_config_message)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	/** The app's configuration file naming a remote one. */
	static String config(String remoteUrl, boolean mustLoad) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>ConfigManager</key><dict>"
				+ "<key>ConfigurationURL</key><string>" + remoteUrl + "</string><key>ConfigurationAccountName</key><string></string>"
				+ "<key>ConfigurationAuthProviderID</key><integer>0</integer><key>MustLoadRemoteConfig</key><" + mustLoad + "/></dict>"
				+ "<key>Accounts</key><array/><key>Sites</key><array/><key>Features</key><dict/></dict></plist>";
	}

	/** Start-up with that configuration file in place of the bundled one. */
	static void startsWith(String config) throws Exception {
		RemoteConfigLoader loader = new RemoteConfigLoader(new ArrayList<>());
		ConfigHolder.getInstance().setRemoteConfig(loader);
		ConfigUpdateManager manager = ConfigUpdateManager.getInstance();
		set(manager, "initialized", true);
		set(manager, "configResult", loader.load(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
	}

	/** Runs the configuration step the splash asked the background service for. */
	static void runConfigurationService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent step = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConfigurationBackgroundService.class.getName(), step.getComponent().getClassName());
		Robolectric.buildService(ConfigurationBackgroundService.class, step).create().startCommand(0, 1);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
