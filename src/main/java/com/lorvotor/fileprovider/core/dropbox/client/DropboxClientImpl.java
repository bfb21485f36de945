package com.lorvotor.fileprovider.core.dropbox.client;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.a;
import com.dropbox.core.d;
import com.dropbox.core.v2.a_2;
import com.dropbox.core.v2.files.ae;
import com.dropbox.core.v2.files.g;
import com.dropbox.core.v2.files.p;
import com.dropbox.core.v2.files.t;
import com.lorvotor.commons.CancelCallback;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.core.io.ProgressInputStream;
import com.lorvotor.fileprovider.core.io.ProgressOutputStream;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A new SDK client is built for each call from the token passed in, so no client or token is kept
 * between calls.
 */
public final class DropboxClientImpl implements DropboxClient {
    private String appKey;

    public DropboxClientImpl(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void startAuthentication(Context context, String uid, String[] knownUids) {
        a.a(context, appKey, uid, knownUids, null);
    }

    @Override
    public Credentials2 getAuthInfo() {
        // Stays null unless a user id came back. The access token is read only after that check.
        Credentials2 credentials2 = null;
        String userId = a.a();
        if (userId != null) {
            String accessToken = a.b();
            credentials2 = new Credentials2(accessToken, userId);
        }

        return credentials2;
    }

    private a_2 createClient(String accessToken) {
        // The config is rebuilt on every call, not shared.
        d config = d.a("SharePlus")
                .a(com.dropbox.core.http.b.c)
                .a();
        return new a_2(config, accessToken);
    }

    @Override
    public t getMetadata(String accessToken, String path) throws DbxException {
        a_2 client = createClient(accessToken);
        return client.a().b(path);
    }

    @Override
    public com.dropbox.core.v2.users.d getAccountInfo(String accessToken) throws DbxException {
        a_2 client = createClient(accessToken);
        return client.b().a();
    }

    @Override
    public String downloadFile(String accessToken, String filePath, CancelableProgress progress) throws DbxException {
        String result = null;
        a_2 client = createClient(accessToken);
        // A DbxException thrown while opening the download reaches the caller. Only temp-file and
        // stream errors in the try block are caught and logged.
        com.dropbox.core.b<g> downloader = client.a().a(filePath);
        g metadata = downloader.a();
        // This size is the total reported to the progress listener.
        long fileSize = metadata.e();
        FileOutputStream fileStream = null;
        try {
            File file = FileUtils.createCacheTempFile("download");
            // The path is returned once the temp file exists, even if writing to it fails later.
            result = file.getAbsolutePath();
            fileStream = new FileOutputStream(file);
            OutputStream outputStream = createOutputProgress(progress, fileSize, fileStream);
            // Cancelling closes the file stream, so the write below fails with an IOException.
            // That exception is logged and the temp file path is still returned.
            closeOnCancel(progress, fileStream);

            downloader.a(outputStream);
        } catch (DataManagerException dex) {
            Log.e("DropboxClientImpl", "Error while creating temp file: " + dex.getMessage(), dex);
        } catch (FileNotFoundException fex) {
            Log.e("DropboxClientImpl", "Error while creating temp file: " + fex.getMessage(), fex);
        } catch (IOException iex) {
            Log.e("DropboxClientImpl", "Error while downloading file: " + iex.getMessage(), iex);
        } finally {
            // Runs even when cancellation has already closed the stream.
            FileUtils.closeQuietly(fileStream);
        }

        return result;
    }

    @Override
    public g uploadFile(String accessToken, String path, FileInputStream inputStream, long fileSize, String writeMode, CancelableProgress progress) {
        ProgressInputStream uploadContent = createInputProgress(progress, fileSize, inputStream);
        // Cancelling closes the caller's own input stream, not only the progress wrapper.
        closeOnCancel(progress, inputStream);

        // A null write mode falls back to ae.a_4. Any other string goes through ae.a.
        ae mode = writeMode == null ? ae.a_4 : ae.a(writeMode);

        a_2 client = createClient(accessToken);
        return client.a().d(path).a(mode).a(false).a(uploadContent);
    }

    @Override
    public p listFolder(String accessToken, final String path) throws DbxException {
        a_2 client = createClient(accessToken);
        return client.a().c(path);
    }

    /**
     * Adds a listener on each call and never removes it, so a later cancel still closes the
     * closeable after the transfer has finished.
     */
    private void closeOnCancel(CancelableProgress progress, final Closeable closeable) {
        progress.getSignal().addListener(new CancelCallback() {
            @Override
            public void onCancel() {
                FileUtils.closeQuietly(closeable);
            }
        });
    }

    /**
     * Progress is forwarded to the listener taken from progress at this point, with fileSize as
     * the total.
     */
    private ProgressOutputStream createOutputProgress(CancelableProgress progress, long fileSize, OutputStream outputStream) {
        final ProgressListener progressListener = progress.getProgress();

        ProgressOutputStream.Listener callback = new ProgressOutputStream.Listener() {
            @Override
            public void onProgress(long done, long total) {
                progressListener.onProgress(done, total);
            }
        };

        return new ProgressOutputStream(fileSize, 0x80000L, outputStream, callback);
    }

    private ProgressInputStream createInputProgress(CancelableProgress progress, long fileSize, InputStream inputStream) {
        final ProgressListener progressListener = progress.getProgress();

        ProgressInputStream.Listener callback = new ProgressInputStream.Listener() {
            @Override
            public void onProgress(long progress, long size) {
                progressListener.onProgress(progress, size);
            }
        };

        return new ProgressInputStream(fileSize, 0x80000L, inputStream, callback);
    }
}
