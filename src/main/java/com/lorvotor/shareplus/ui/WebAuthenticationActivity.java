/*
 * Runs a web login in its own activity and reports the outcome to a caller through a static
 * callback registry. launch assigns a correlation number, passes it in the intent and stores the
 * listener. The activity reads the number back and marks success when the fragment finishes
 * authentication. On its finishing destroy, it hands the result to the matching listener, which is
 * then removed.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.Intent;

import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

public class WebAuthenticationActivity extends BaseWebViewerActivity implements WebAuthenticationFragment.WebAuthListener {
    private static class PendingCallback {
        private int correlation;
        private ResultListener callback;

        public PendingCallback(int correlation, ResultListener callback) {
            this.correlation = correlation;
            this.callback = callback;
        }
    }

    public interface ResultListener {
        void onResult(boolean authenticated);
    }

    /**
     * Incremented before use, so the first id is 1 and the intent default of 0 matches no pending
     * callback.
     */
    private static int nextCorrelationId = 0;
    private static ArrayList<PendingCallback> pendingCallbacks = new ArrayList<PendingCallback>();

    /**
     * Invokes and removes only the first entry with this correlation; an unknown id does nothing.
     * The listener runs while the class lock is held.
     */
    private static synchronized void notifyCallback(int correlation, boolean authenticated) {
        for (Iterator<PendingCallback> it = pendingCallbacks.iterator(); it.hasNext(); ) {
            PendingCallback pending = it.next();
            if (pending.correlation == correlation) {
                pending.callback.onResult(authenticated);
                it.remove();
                break;
            }
        }
    }

    public static synchronized int launch(Context context, String url, ResultListener callback) {
        Intent intent = new Intent(context, WebAuthenticationActivity.class);
        intent.putExtra("TargetUrl", url);
        int correlation = ++nextCorrelationId;
        intent.putExtra("Correlation", correlation);
        context.startActivity(intent);

        pendingCallbacks.add(new PendingCallback(correlation, callback));

        return correlation;
    }

    private int correlationId;
    private boolean authenticated;

    public WebAuthenticationActivity() {
        super("WebAuthenticationActivity", "WebAuthenticationFragment");
    }

    @Override
    protected final void onViewerReady() {
        final Intent intent = getIntent();
        correlationId = intent.getIntExtra("Correlation", 0);
    }

    @Override
    protected final BaseWebViewerFragment createContentFragment(SiteSettings settings, String tag) {
        return WebAuthenticationFragment.newInstance(settings, tag);
    }

    @Override
    protected final SiteSettings resolveDocument(URI uri) {
        final SiteSettings request = new SiteSettings();
        request.setScope(AuthType.WebLogin);
        request.setSiteUrl(uri.toString());
        request.setId(-1);
        return request;
    }

    @Override
    public final void onAuthenticationFinished() {
        setResult(RESULT_OK);
        authenticated = true;
        finish();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Only a finishing destroy reports, so destruction for a configuration change does not
        // consume the callback. authenticated is false unless onAuthenticationFinished ran.
        if (isFinishing())
            notifyCallback(correlationId, authenticated);
    }
}
