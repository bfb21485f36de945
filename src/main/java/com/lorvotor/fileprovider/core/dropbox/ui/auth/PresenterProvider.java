/*
 * Supplies a DropboxAuthPresenter to the Dropbox auth screens.
 */
package com.lorvotor.fileprovider.core.dropbox.ui.auth;

public interface PresenterProvider {
    DropboxAuthPresenter getPresenter();
}
