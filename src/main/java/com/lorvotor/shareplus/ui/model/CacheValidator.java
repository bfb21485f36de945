package com.lorvotor.shareplus.ui.model;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.field.UploadResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Groups the resource tag and ETag headers of a response with whether it was not modified.
 */
public final class CacheValidator {

    /**
     * Takes the last ResourceTag and ETag headers. notModified is true only for status 304.
     */
    public CacheValidator(HttpResponse pr) {
        String version = HttpUtils.getLastHeader(pr, "ResourceTag");
        String etag = HttpUtils.getLastHeader(pr, "ETag");
        validator = new UploadResult(version, etag);
        notModified = pr.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED;
    }

    private UploadResult validator;
    private boolean notModified;

    public UploadResult getValidator() {
        return validator;
    }

    public boolean isNotModified() {
        return notModified;
    }


}
