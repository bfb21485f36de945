/*
 * Checks the intents EmailUtils starts: a plain send intent with recipients, subject and text; a
 * send intent whose attachment text is written to a cache file and shared through a content URI of
 * the app's attachment provider; and a chooser wrapping the send intent when no app handles it.
 * setUp initializes AppContextHolder, whose context gives the cache directory the attachment test
 * reads back.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorvotor.shareplus.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailUtilsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(app);
	}

	@Test
	public void sendEmailStartsASendIntentToTheRecipients() {
		EmailUtils.sendEmail(app, new String[] { "support@example.com" }, null, null, "Feedback", "Hello");

		// Robolectric records started activities instead of launching them, so the next started
		// intent is the one sendEmail built.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("message/rfc822", intent.getType());
		assertArrayEquals(new String[] { "support@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
		// Without an attachment no stream extra is set.
		assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendEmailWithAttachmentAttachesTheTextThroughTheProvider() throws Exception {
		EmailUtils.sendEmailWithAttachment(app, new String[] { "support@example.com" }, null, null, "Crash report",
				"See attachment", "java.lang.IllegalStateException: boom");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("Crash report", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals("content", stream.getScheme());
		assertEquals("com.lorvotor.shareplus.emailattachmentprovider", stream.getAuthority());
		// The provider URI's last segment names the file in the cache directory, so the attachment
		// text can be read straight back.
		File attachment = new File(AppContextHolder.getInstance().getContext().getCacheDir(), stream.getLastPathSegment());
		assertEquals("java.lang.IllegalStateException: boom",
				new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void withoutAnEmailAppTheChooserIsShown() {
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "ChooserActivity";
		// Only the chooser resolves, and with activity checks on the send intent has no handler,
		// so sendEmail is expected to start the chooser titled with the no-email-app string
		// instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
		shadowOf(app).checkActivities(true);

		EmailUtils.sendEmail(app, new String[] { "support@example.com" }, null, null, "Feedback", "Hello");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		assertEquals(app.getString(R.string.crash_dialog_no_email_app_error_title),
				intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The original send intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
