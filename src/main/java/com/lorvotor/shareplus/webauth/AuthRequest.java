/*
 * Base for one cancellable login exchange. A subclass's execute registers its HTTP request through
 * setRequest, and cancel, which can be called from another thread, aborts whichever request is
 * registered and then runs the onCancel hook. The private lock guards only the registered request.
 */
package com.lorvotor.shareplus.webauth;

import android.util.Log;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AuthRequest {

    private ReferenceCodec encryptor;
    private HttpRequestBase request;
    private Object lock = new Object();
    private SiteSettings endpoint;

    protected AuthRequest(ReferenceCodec encryptor, SiteSettings endpoint) {
        this.encryptor = encryptor;
        this.endpoint = endpoint;
    }

    protected final ReferenceCodec getEncryptor() {
        return encryptor;
    }

    protected final SiteSettings getEndpoint() {
        return endpoint;
    }

    abstract void execute(HttpSession session) throws ServiceException;

    protected final void setRequest(HttpRequestBase request) {
        synchronized (lock) {
            this.request = request;
        }
    }

    protected final void consumeResponse(HttpResponse response) {
        try {
            // Draining the entity releases the response; a read failure is only logged, so callers
            // continue.
            response.getEntity().consumeContent();
        } catch (IOException e) {
            Log.e("CookieBasedAuth", e.toString(), e);
        }
    }

    public final void cancel() {
        synchronized (lock) {
            if (request != null) {
                request.abort();
            }
        }
        // onCancel runs after the lock is released, so a subclass hook never holds it.
        onCancel();
    }

    protected void onCancel() {

    }

}
