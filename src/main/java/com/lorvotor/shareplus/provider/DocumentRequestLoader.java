package com.lorvotor.shareplus.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class that manages the notifications for change of requested
 * uri so ContentResolver does not bombards it.
 */
public final class DocumentRequestLoader implements Runnable
{
    /**
     * Represents the status of request handling
     */
    public final static class LoadResult
    {
        /**
         * loading() sets loading and ready, alreadyPending() sets only ready, and completed() sets
         * neither, so isReady() is false once a result exists.
         */
        private boolean loading;
        private boolean ready;
        private boolean success;
        private String message;

        /**
         * Creates a new instance in loading state
         * @return the created instance
         */
        public static LoadResult loading()
        {
            LoadResult result = new LoadResult();
            result.loading = true;
            result.ready = true;

            return result;
        }

        /**
         * Creates a new instance in "loading already started" state
         * @return the created instance
         */
        public static LoadResult alreadyPending()
        {
            LoadResult result = new LoadResult();
            result.ready = true;

            return result;
        }

        /**
         * Creates a new instance in completed state
         * @param success whether the loading was successful
         * @param message result message if any
         * @return the created instance
         */
        public static LoadResult completed(boolean success, String message)
        {
            LoadResult result = new LoadResult();
            result.success = success;
            result.message = message;

            return result;
        }

        /**
         * Gets whether the state represents loading has just started.
         * @return true if loading has just started
         */
        public boolean isLoading()
        {
            return loading;
        }

        /**
         * Returns whether the request is still being handled
         * (just started or already pending)
         * @return true if the request has not completed yet
         */
        public boolean isReady()
        {
            return ready;
        }

        /**
         * Gets the result of the loading operation
         * @return result message or {@literal null} if none
         */
        public String getMessage()
        {
            return message;
        }
    }

    /**
     * A single request entry
     */
    private final static class RequestEntry
    {
        /**
         * A notifyAt of 0 means no change notification is scheduled; expiresAt stays 0 until
         * onResult sets it.
         */
        private Uri uri;
        private boolean pending;
        private boolean success;
        private String result;
        private long expiresAt;
        private long notifyAt;
    
        /**
         * Creates a new request entry
         * @param uri the uri of the entry
         */
        public RequestEntry(Uri uri)
        {
            this.uri = uri;
        }
    }

    private final static String TAG = "DocumentsRequests";

    private Context context;
    private HashMap<Uri, RequestEntry> requests
        = new HashMap<Uri, RequestEntry>();
    private boolean running;

    /**
     * Constructs a new DocumentRequestLoader helper object
     * @param context context
     */
    public DocumentRequestLoader(Context context)
    {
        this.context = context;

        running = true;
        new Thread(this).start();
    }

    /**
     * Returns the current state of handling the request for the given
     * uri, starting it if it is not known yet.
     * @param uri the uri of the request
     * @return current state of handling the request
     */
    public synchronized LoadResult request(Uri uri)
    {
        LoadResult result;
        RequestEntry requestEntry = requests.get(uri);
        if (requestEntry == null)
        {
            // start
            Log.v(TAG, "start load for " + uri);
            requestEntry = new RequestEntry(uri);
            // The worker ignores pending entries, so the notification scheduled here fires only
            // once onResult has completed the entry.
            requestEntry.pending = true;
            // timeout to prevent flood
            requestEntry.notifyAt = System.currentTimeMillis() + 500;
            requests.put(uri, requestEntry);

            result = LoadResult.loading();
        }
        else if (requestEntry.pending)
        {
            // already pending
            Log.v(TAG, "another request for " + uri);
            // Each repeated request pushes the notification 500 ms further out, so a burst of
            // queries yields one notifyChange after it settles.
            requestEntry.notifyAt = System.currentTimeMillis() + 500;
            notify();

            result = LoadResult.alreadyPending();
        }
        else
        {
            // completed
            Log.v(TAG, "requested result for " + uri);
            // A completed entry is answered from memory until it expires; no new load starts for
            // this uri meanwhile.
            result = LoadResult.completed(
                    requestEntry.success,
                    requestEntry.result);
        }

        return result;
    }

    /**
     * Invoked when request handling has been completed. Prepares
     * valid references for invocations to request(uri)
     * @param uri the uri being requested
     * @param success whether the request was handled successfully
     * @param message result message, if any
     */
    public synchronized void onResult(Uri uri, boolean success, String message)
    {
        Log.v(TAG, "result arrived for " + uri
                +  " with success=" + success);
        // The uri must have been requested and not yet expired, or requestEntry is null here.
        RequestEntry requestEntry = requests.get(uri);
        requestEntry.success = success;
        requestEntry.result = message;
        requestEntry.pending = false;
        // The result is kept for 10 s, and notify wakes the worker so it can schedule the pending
        // notification and the expiry.
        requestEntry.expiresAt = System.currentTimeMillis() + 10000;
        notify();
    }

    /**
     * Worker method that notifies the ContentResolver of changes
     * and expires completed requests
     */
    @Override
    public void run()
    {
        // The loop holds the monitor throughout; wait releases it so request, onResult and stop
        // can run.
        synchronized(this)
        {
            while (running)
            {
                long delay = nextDelay();
                // A delay of 0 means something is already due, so the scan runs at once. With no
                // completed entries the delay is Long.MAX_VALUE and only notify wakes the worker.
                if (delay > 0)
                {
                    Log.v(TAG, "will wait for " + delay);
                    try
                    {
                        wait(delay);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the worker thread with an unchecked exception.
                        throw new RuntimeException(e);
                    }
                }

                // copy to allow removal while iterating
                long now = System.currentTimeMillis();
                ArrayList<RequestEntry> requestEntries =
                    new ArrayList<RequestEntry>(requests.values());
                for (RequestEntry entry : requestEntries)
                {
                    // Pending entries are neither notified nor expired, because their expiresAt is
                    // still 0.
                    if (entry.pending) continue;
                    if (entry.notifyAt > 0 && entry.notifyAt <= now)
                    {
                        context.getContentResolver().notifyChange(
                                entry.uri, null);
                        // Clearing notifyAt makes each scheduled notification fire once.
                        entry.notifyAt = 0;
                        Log.v(TAG, "notified " + entry.uri
                                + " after delay");
                    }

                    //prevent requests to be cached indefinitely
                    if (entry.expiresAt <= now)
                    {
                        // After removal, the next request for this uri starts a new load.
                        requests.remove(entry.uri);
                        Log.v(TAG, "expired " + entry.uri);
                    }
                }
            }
        }
    }

    /**
     * Returns the maximum time to wait before next request expiration
     * or notification
     * @return the delay in milliseconds
     */
    private long nextDelay()
    {
        long now = System.currentTimeMillis();
        // This stays Long.MAX_VALUE when every entry is pending or the map is empty.
        long delay = Long.MAX_VALUE;
        
        for (RequestEntry requestEntry : requests.values())
        {
            if (requestEntry.pending) continue;

            // For example, expiresAt at now+10000 gives 10000, and a notifyAt already in the past
            // gives 0.
            long expirationDelay =
                Math.max(0, requestEntry.expiresAt - now);
            if (expirationDelay < delay)
            {
                delay = expirationDelay;
            }

            if (requestEntry.notifyAt > 0)
            {
                expirationDelay =
                    Math.max(0, requestEntry.notifyAt - now);
                if (expirationDelay < delay)
                {
                    delay = expirationDelay;
                }
            }
        }

        return delay;
    }
    
    /**
     * Stops the internal worker thread
     */
    public void stop()
    {
        synchronized (this)
        {
            // notify wakes the waiting worker so it sees running is false and leaves its loop.
            running = false;
            notify();
        }
    }
}
