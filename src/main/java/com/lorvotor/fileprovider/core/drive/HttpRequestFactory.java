/*
 * Supplies the request initializer that authorizes Drive calls for a given account.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.client.http.HttpRequestInitializer;

public interface HttpRequestFactory {
    HttpRequestInitializer createRequest(String accountName);
}
