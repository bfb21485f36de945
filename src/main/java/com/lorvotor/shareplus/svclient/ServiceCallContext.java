package com.lorvotor.shareplus.svclient;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.http.ProgressListener;

/** Data that describes the context of the particular Sharepoint service call. */
public class ServiceCallContext extends CancelSignal {
    /**
     * Progress listener for the call; null until set. Cancellation comes from CancelSignal.
     */
    private ProgressListener session;
    
    
    public final ProgressListener getSession() {
        return session;
    }
    
    public final void setSession(ProgressListener value) {
        session = value;
    }
}
