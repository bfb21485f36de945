package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.core.AsyncFetchTask;

/**
 * Base class used for asynchronous SMB operations.
 */
public abstract class SmbAsyncTask<Params, Progress, Result> extends AsyncFetchTask<Params, Progress, Result> {
}
