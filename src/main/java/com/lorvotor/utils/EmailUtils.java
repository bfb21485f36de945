/*
 * Builds and launches send-email intents. Both public methods create an ACTION_SEND intent with
 * recipients, subject and body. The attachment variant first writes its text to a cache temp file
 * and sets the stream extra to a content URI for that file. Both then start the intent and fall
 * back to a chooser when no activity accepts it directly.
 */
package com.lorvotor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class EmailUtils {
    private static void attachStackTrace(String stackTrace, Intent intent) {
        try {
            // The file is written as UTF-8 and closed in finally before the URI is attached, so
            // the receiver reads a finished file; any failure leaves the intent without an
            // attachment, and it is still launched.
            File attachment = FileUtils.createCacheTempFileWithSuffix("stackTrace", ".txt");

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(attachment),
                    "UTF-8"));
            try {
                out.write(stackTrace);
            } finally {
                out.close();
            }

            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lorvotor.shareplus.emailattachmentprovider/"
                    + attachment.getName()));
        } catch (FileNotFoundException e) {
            Log.e("EmailUtils", "Error while creating temp file: " + e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataManagerException e) {
            e.printStackTrace();
        }
    }

    private static Intent createEmailIntent(String[] emailAddresses, String[] bccAddress, String[] ccAddress,
            String subject, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets a non-activity context start the intent, and the message/rfc822 type asks
        // for handlers of email messages.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(Intent.EXTRA_BCC, bccAddress);
        emailIntent.putExtra(Intent.EXTRA_CC, ccAddress);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        return emailIntent;
    }

    private static void startEmailIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The chooser is titled with the no-email-app error string and needs its own NEW_TASK
            // flag; if this second start also finds no activity, the exception propagates to the
            // caller.
            Intent chooserIntent = Intent.createChooser(intent,
                    context.getResources().getString(R.string.crash_dialog_no_email_app_error_title));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
    }

    public static void sendEmailWithAttachment(Context context, String[] emailAddresses, String[] bccAddress,
            String[] ccAddress, String subject, String text, String attachment) {

        Intent emailIntent = createEmailIntent(emailAddresses, bccAddress, ccAddress, subject, text);

        // attach the text only when there is some
        if (!TextUtils.isEmpty(attachment)) {
            attachStackTrace(attachment, emailIntent);
        }

        startEmailIntent(context, emailIntent);
    }

    public static void sendEmail(Context context, String[] emailAddresses, String[] bccAddress, String[] ccAddress, String subject, String text) {
        Intent emailIntent = createEmailIntent(emailAddresses, bccAddress, ccAddress, subject, text);
        startEmailIntent(context, emailIntent);
    }
}
