package com.lorvotor.shareplus.field;

/**
 * The version headers of a document on the server: ResourceTag (e.g. "rt:{GUID}@00000000005",
 * the version number after the '@') and ETag (sent back as If-None-Match). Either may be null.
 */
public class UploadResult {

	private final String resourceTag;
	private final String eTag;

	public UploadResult(String resourceTag, String eTag) {
		this.resourceTag = resourceTag;
		this.eTag = eTag;
	}

	public String getResourceTag() {
		return resourceTag;
	}

	public String getETag() {
		return eTag;
	}
}
