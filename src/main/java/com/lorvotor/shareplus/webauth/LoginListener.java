/*
 * Callback told that an endpoint, given by its site settings, needs a login.
 */
package com.lorvotor.shareplus.webauth;

import com.lorvotor.shareplus.field.SiteSettings;

public interface LoginListener {

    void onLoginRequired(SiteSettings endpoint);

}
