/*
 * Implements the Dropbox client on the Dropbox Android SDK. Every service call builds a new
 * DbxClientV2 from the given token through createClient, so nothing is kept between calls except
 * the app key. Downloads stream into a cache temp file, and uploads stream from the caller's
 * FileInputStream. Both go through progress streams that report to the CancelableProgress, whose
 * cancel signal closes the underlying stream to stop the transfer. Folder listings are gathered
 * from all pages into one result.
 */
package com.lorvotor.fileprovider.core.dropbox.client;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.lorvotor.commons.CancelCallback;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.core.transfer.ProgressInputStream;
import com.lorvotor.fileprovider.core.transfer.ProgressOutputStream;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DropboxClientImpl implements DropboxClient {
    private String appKey;

    public DropboxClientImpl(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void startAuthentication(Context context, String uid, String[] knownUids) {
        // The SDK reads the sign-in result later. getAuthInfo reads the token and uid from Auth
        // after the flow has returned.
        Auth.startOAuth2Authentication(context, appKey, uid, knownUids, null);
    }

    @Override
    public Credentials getAuthInfo() {
        // Stays null unless an access token came back. The user id is read only after that check.
        Credentials credentials2 = null;
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            String userId = Auth.getUid();
            credentials2 = new Credentials(userId, accessToken);
        }

        return credentials2;
    }

    /**
     * Each call gets a new SDK client with the client identifier "SharePlus". The requestor choice
     * changes only which host receives the HTTP requests.
     */
    private DbxClientV2 createClient(String accessToken) {
        // The setting "dropboxServer" (the address of another server answering Dropbox's API, as
        // http://127.0.0.1:8080) takes the requests meant for Dropbox's hosts; unset, they go there.
        String server = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext())
                .getString("dropboxServer", null);
        HttpRequestor requestor = server == null ? StandardHttpRequestor.INSTANCE : new ServerRequestor(server);
        DbxRequestConfig config = DbxRequestConfig.newBuilder("SharePlus")
                .withHttpRequestor(requestor)
                .build();
        return new DbxClientV2(config, accessToken);
    }

    @Override
    public Metadata getMetadata(String accessToken, String path) throws DbxException {
        DbxClientV2 client = createClient(accessToken);
        return client.files().getMetadata(path);
    }

    @Override
    public com.dropbox.core.v2.users.FullAccount getAccountInfo(String accessToken) throws DbxException {
        DbxClientV2 client = createClient(accessToken);
        return client.users().getCurrentAccount();
    }

    @Override
    public String downloadFile(String accessToken, String filePath, CancelableProgress progress) throws DbxException {
        String result = null;
        DbxClientV2 client = createClient(accessToken);
        DbxDownloader<FileMetadata> downloader = client.files().download(filePath);
        FileMetadata metadata = downloader.getResult();
        // The metadata arrives with the downloader before any bytes are read, so its size can
        // serve as the progress total.
        long fileSize = metadata.getSize();
        FileOutputStream fileStream = null;
        File file = null;
        try {
            file = FileUtils.createCacheTempFile("download");
            // The path is returned only once the whole file has been written to it.
            fileStream = new FileOutputStream(file);
            OutputStream outputStream = createOutputProgress(progress, fileSize, fileStream);
            // Cancelling closes the file stream, so the write below fails with an IOException.
            // That exception is logged and no path is returned.
            closeOnCancel(progress, fileStream);

            downloader.download(outputStream);
            result = file.getAbsolutePath();
        } catch (DataManagerException dex) {
            Log.e("DropboxClientImpl", "Error while creating temp file: " + dex.getMessage(), dex);
        } catch (FileNotFoundException fex) {
            Log.e("DropboxClientImpl", "Error while creating temp file: " + fex.getMessage(), fex);
        } catch (IOException iex) {
            Log.e("DropboxClientImpl", "Error while downloading file: " + iex.getMessage(), iex);
        } finally {
            // Both streams are closed on every path. A null result with a created file means the
            // write failed or was cancelled, so the partial file is deleted rather than left in
            // the cache.
            FileUtils.closeQuietly(fileStream);
            downloader.close();
            if (result == null && file != null) {
                file.delete();
            }
        }

        return result;
    }

    @Override
    public FileMetadata uploadFile(String accessToken, String path, FileInputStream inputStream, long fileSize, String writeMode, CancelableProgress progress) throws DbxException, IOException {
        // The caller keeps ownership of inputStream. This method closes it only through the cancel
        // callback, which makes the SDK's read fail partway through the upload.
        ProgressInputStream uploadContent = createInputProgress(progress, fileSize, inputStream);
        closeOnCancel(progress, inputStream);

        // A null write mode falls back to ADD. Any other string is the rev to update.
        WriteMode mode = writeMode == null ? WriteMode.ADD : WriteMode.update(writeMode);

        DbxClientV2 client = createClient(accessToken);
        // With autorename off, a name clash under ADD, or a rev mismatch under update, comes back
        // as a DbxException instead of a renamed copy.
        return client.files().uploadBuilder(path).withMode(mode).withAutorename(false).uploadAndFinish(uploadContent);
    }

    @Override
    public ListFolderResult listFolder(String accessToken, final String path) throws DbxException {
        DbxClientV2 client = createClient(accessToken);
        // Dropbox hands a listing out in pages: the rest comes by the cursor while has_more is set.
        ListFolderResult page = client.files().listFolder(path);
        List<Metadata> entries = new ArrayList<Metadata>(page.getEntries());
        while (page.getHasMore()) {
            page = client.files().listFolderContinue(page.getCursor());
            entries.addAll(page.getEntries());
        }
        return new ListFolderResult(entries, page.getCursor(), false);
    }

    /**
     * Sends the requests meant for Dropbox's hosts to the server set in "dropboxServer".
     */
    private static final class ServerRequestor extends HttpRequestor {
        private final String server;

        ServerRequestor(String server) {
            this.server = server;
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.doGet(url.replaceFirst("^https://[^/]+", server), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(url.replaceFirst("^https://[^/]+", server), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(url.replaceFirst("^https://[^/]+", server), headers);
        }
    }

    /**
     * The callback goes on the progress's cancel signal. Closing the stream from there makes the
     * transfer's pending read or write throw, which is how cancelling stops a download or upload.
     */
    private void closeOnCancel(CancelableProgress progress, final Closeable closeable) {
        progress.getSignal().addCallback(new CancelCallback() {
            @Override
            public void onCancel() {
                FileUtils.closeQuietly(closeable);
            }
        });
    }

    /**
     * Adapts the app's ProgressListener to the output stream's own listener type, passing (done,
     * total) through unchanged. The fixed 0x80000L argument is the same one createInputProgress
     * uses.
     */
    private ProgressOutputStream createOutputProgress(CancelableProgress progress, long fileSize, OutputStream outputStream) {
        final ProgressListener progressListener = progress.getProgress();

        ProgressOutputStream.ProgressListener callback = new ProgressOutputStream.ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                progressListener.onProgress(done, total);
            }
        };

        return new ProgressOutputStream(fileSize, 0x80000L, outputStream, callback);
    }

    /**
     * Adapts the app's ProgressListener for the upload side, passing (progress, size) through
     * unchanged with the same 0x80000L argument as for downloads.
     */
    private ProgressInputStream createInputProgress(CancelableProgress progress, long fileSize, InputStream inputStream) {
        final ProgressListener progressListener = progress.getProgress();

        ProgressInputStream.ProgressListener callback = new ProgressInputStream.ProgressListener() {
            @Override
            public void onProgress(long progress, long size) {
                progressListener.onProgress(progress, size);
            }
        };

        return new ProgressInputStream(fileSize, 0x80000L, inputStream, callback);
    }
}
