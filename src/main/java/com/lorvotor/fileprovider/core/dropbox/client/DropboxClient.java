/*
 * Declares the calls the Dropbox provider makes to the service: starting OAuth sign-in, reading
 * back the resulting token, and fetching metadata, account info, downloads, uploads and folder
 * listings. Each service call takes the access token as an argument, so any call can run once
 * getAuthInfo has produced a Credentials pair.
 */
package com.lorvotor.fileprovider.core.dropbox.client;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.lorvotor.commons.CancelableProgress;

import java.io.FileInputStream;
import java.io.IOException;

public interface DropboxClient {
    /**
     * Holds a Dropbox user id and its OAuth access token. Only the constructor sets them, and no
     * setters exist.
     */
    class Credentials {
        private String userId;
        private String accessToken;

        public Credentials(String userId, String accessToken) {
            this.userId = userId;
            this.accessToken = accessToken;
        }

        public String getUserId() {
            return userId;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    /**
     * Only launches the sign-in flow. The token is read back later through getAuthInfo, once the
     * flow returns to the app.
     */
    void startAuthentication(Context context, String uid, String[] knownUids);

    /**
     * In DropboxClientImpl this is null when no access token is available.
     */
    Credentials getAuthInfo();

    Metadata getMetadata(final String accessToken, final String path) throws DbxException;

    FullAccount getAccountInfo(String accessToken) throws DbxException;

    String downloadFile(String accessToken, String filePath, CancelableProgress progress) throws DbxException;

    FileMetadata uploadFile(final String accessToken, final String path, final FileInputStream inputStream, final long fileSize, final String writeMode, CancelableProgress progress) throws DbxException, IOException;

    ListFolderResult listFolder(String accessToken, final String path) throws DbxException;
}
