/*
 * IOException subtype that signals a target file already exists.
 */
package com.lorvotor.utils;

import java.io.IOException;

public class FileExistsException extends IOException {

	public FileExistsException() {
		super();
	}

	public FileExistsException(String detailMessage) {
		super(detailMessage);
	}

}
