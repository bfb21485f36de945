package com.lorvotor.commons;

import java.io.IOException;

/**
 * Cancel IO Exception.
 * This is to be thrown from streams that are cancelable.
 */
public class CancelIOException extends IOException {
}
