/*
 * Checks the splash's start-up paths through what it starts next or which dialog it shows. With no
 * stored configuration, it opens navigation and finishes. A stored configuration naming a remote
 * URL that cannot be fetched brings up an error dialog, and dismissing it lets start-up go on. One
 * that must load but has no URL stops the app with nothing started. The helpers write that
 * configuration into the app's files before start-up, and run the background service's step by
 * hand, because Robolectric only records started services.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.remote.ConfigurationBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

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
		// The seed holds a site and nothing under /config, so the configuration URL below has
		// nothing to serve.
		SharePointServer server = SharePointServer.start(new ByteArrayInputStream("<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\"/></Server>".getBytes(StandardCharsets.UTF_8)), 0);
		try {
			startsWith(config(server.url() + "/config/missing.plist", false));
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The first step tries the remote fetch and fails, which leads to the error dialog.
			runConfigurationService();
			Screens.until(() -> ShadowDialog.getLatestDialog() != null && Screens.dialogText().contains(splash.getString(R.string.fetch_config_error_alert_msg)));
			// closing it goes on with the configuration the app has
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// After the dialog closes, the splash asks the service for another step, which is run
			// here too.
			runConfigurationService();
			Screens.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
			assertEquals(NavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aConfigurationThatMustLoadButCannotStopsTheApp() throws Exception {
		// An empty URL with MustLoadRemoteConfig true: the stop dialog is already shown once setup
		// returns, with no service step run.
		startsWith(config("", true));
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Screens.dialogText().contains(splash.getString(R.string.cannot_load_config_message)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// Finishing without starting any screen is what stopping the app means here.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	/** A configuration file naming a remote one. */
	static String config(String remoteUrl, boolean mustLoad) {
		// mustLoad is written as an empty element, <true/> or <false/>, which is how plist encodes
		// booleans; the account name is empty, the provider is 0, and the accounts, sites and
		// features are empty.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>ConfigManager</key><dict>"
				+ "<key>ConfigurationURL</key><string>" + remoteUrl + "</string><key>ConfigurationAccountName</key><string></string>"
				+ "<key>ConfigurationAuthProviderID</key><integer>0</integer><key>MustLoadRemoteConfig</key><" + mustLoad + "/></dict>"
				+ "<key>Accounts</key><array/><key>Sites</key><array/><key>Features</key><dict/></dict></plist>";
	}

	/** Start-up with that configuration as the one fetched last time, which the app keeps in its files. */
	static void startsWith(String config) throws Exception {
		// Written before startApp, so the start-up that follows reads it as the configuration kept
		// from the last fetch.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_config.plist").toPath(), config.getBytes(StandardCharsets.UTF_8));
		Screens.startApp();
	}

	/** Runs the configuration step the splash asked the background service for. */
	static void runConfigurationService() {
		// Idling lets the splash post its request to start the service before the request is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent step = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConfigurationBackgroundService.class.getName(), step.getComponent().getClassName());
		// Robolectric only records the start, so the service is built from that intent and given
		// one command, with flags 0 and start id 1.
		Robolectric.buildService(ConfigurationBackgroundService.class, step).create().startCommand(0, 1);
	}

}
