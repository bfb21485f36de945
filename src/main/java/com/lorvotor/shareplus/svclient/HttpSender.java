package com.lorvotor.shareplus.svclient;

import com.lorvotor.shareplus.field.SiteSettings;

import java.net.URI;

import org.apache.http.HttpResponse;

/** Sends HTTP GET requests. */
public interface HttpSender {
    /** Sends a GET request to the specified url. */
    HttpResponse send(URI sourceUrl, String destFile, SiteSettings account, ServiceCallContext context) throws ServiceException;
}
