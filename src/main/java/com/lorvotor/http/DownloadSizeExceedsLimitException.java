/*
 * Thrown by HttpUtils.checkSizeLimit when a download passes its maxSize.
 */
package com.lorvotor.http;

import java.io.IOException;

public class DownloadSizeExceedsLimitException
        extends IOException
{

}
