/*
 * Holds the recipients, subject template and body template of feedback e-mails, filled from the
 * Feedback configuration entry, and sends them through EmailUtils. Each send method first fills
 * the stored subject template for the chosen feedback type and passes it along with the three
 * recipient arrays. sendFeedbackDefault also fills the body template and hands the result to
 * sendFeedbackMessage.
 */
package com.lorvotor.shareplus.config.features;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.lorvotor.config.ConfigItem;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.EmailUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.Utilities;

import java.util.Map;

public final class FeedbackSettings implements ConfigItem {

	public static enum FeedbackType {
		SendFeedback(R.string.send_feedback_subject),
		IssueCrashReport(R.string.crash_report_subject);

		/**
		 * String resource id of the subject text, resolved again on each getTitle call.
		 */
		private int titleRes;

		FeedbackType(int subject) {
			this.titleRes = subject;
		}

		public String getTitle() {
			return ResourceStrings.getString2(titleRes);
		}
	}

	private boolean enabled = false;

	private String[] toAddresses;
	private String[] bccAddresses;
	private String[] ccAddresses;

	/**
	 * Subject template used until apply runs; apply replaces it with whatever Subject holds,
	 * including null.
	 */
	private String subject = "[ProductSignature] [FeedbackType]";
	private String body;

	public FeedbackSettings(boolean isRaw) {
		// Only the raw variant gets a default recipient; otherwise the to list stays null until
		// apply runs.
		if (isRaw) {
			String defaultRecipient = "feedback@mail.example";
			this.toAddresses = new String[] { defaultRecipient };
		}
	}

	@Override public String getName() {
		return "Feedback";
	}

	@Override
	public void apply(Boolean enabled, Map<String, Object> settings) {
		this.enabled = enabled;
		// Each recipient value is one comma-separated string, split into an array here.
		this.toAddresses = Utilities.splitValues((String) settings.get("To"), ",");
		this.ccAddresses = Utilities.splitValues((String) settings.get("CC"), ",");
		this.bccAddresses = Utilities.splitValues((String) settings.get("BCC"), ",");

		this.subject = (String) settings.get("Subject");
		this.body = (String) settings.get("Body");
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Sends a feedback e-mail with an attachment to the configured recipients.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void sendFeedback(Context context, FeedbackType type, String data, String ds) {
		final String subject = Utilities.fillFeedbackTemplate(this.subject, type, context);
		EmailUtils.sendEmailWithAttachment(context, toAddresses, bccAddresses, ccAddresses, subject, data, ds);
	}

	public void sendFeedbackMessage(Context context, FeedbackType type, String data) {
		final String subject = Utilities.fillFeedbackTemplate(this.subject, type, context);
		EmailUtils.sendEmail(context, toAddresses, bccAddresses, ccAddresses, subject, data);
	}

	public void sendFeedbackDefault(Context context, FeedbackType type) {
		final String data = Utilities.fillFeedbackTemplate(this.body, type, context);
		sendFeedbackMessage(context, type, data);
	}

}
