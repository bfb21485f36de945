/*
 * Static helpers for Apache HttpClient requests and responses: entity and header builders, gzip
 * support, response dispatch and file download. handleResponse and downloadToFile both read the
 * entity through openContent, which removes gzip encoding, and close the stream afterwards.
 * downloadToFile copies into a ".tmp" file next to the destination through writeToFile and
 * copyStream. It checks the size limit, reports progress, and renames the temp file to the
 * destination only after the copy completes. Any temp file still present at the end is deleted, or
 * a warning is logged.
 */
package com.lorvotor.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;

import com.lorvotor.utils.FileUtils;

public final class HttpUtils {

	/**
	 * UTF-8 support is required of every Java platform, so the checked exception is rethrown
	 * unchecked.
	 */
	public static StringEntity createStringEntity(String content) {
		try {
			return new StringEntity(content, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void addHeaders(AbstractHttpMessage request,
			BasicNameValuePair[] headers) {
		// Uses addHeader, so a name already present gets a second value rather than being
		// replaced.
		for (int i = 0; i < headers.length; i++) {
			request.addHeader(headers[i].getName(), headers[i].getValue());
		}
	}

    /**
     * Enables HTTP compression
     */
    public static void enableGzip(HttpRequest request) {
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
    }

	public static void handleResponse(HttpResponse response,
			ResponseHandler handler) throws IOException {

        // The response must carry an entity, because it is used for both the content and the
        // length.
        HttpEntity entity = response.getEntity();
        final InputStream inStream = openContent(entity);
		// call handler
		try {
            SourceCache cache = SourceCache.fromEntity(entity);
			handler.onResponse(response.getStatusLine(),
					response.getAllHeaders(), inStream, cache, entity.getContentLength());
		} finally {
			FileUtils.closeQuietly((Closeable) inStream);
		}
	}

	/**
	 * Download resource from server to local storage<br>
	 * 
	 * @param request
	 *            - original http request
	 * @param response
	 *            - http response
	 * @param destination
	 *            - output file
	 * @param maxSize
	 *            - maximum file size in bytes, 0 for no limit
	 * @throws IOException
	 *             if the download fails or exceeds maxSize
	 */
	@SneakyThrows
	public static void downloadToFile(HttpRequestBase request, HttpResponse response, File destination, int maxSize, ProgressListener progressListener)
            throws IOException
    {

		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new IOException("The response has no content");
		}
		
		// The temp path is the canonical destination plus ".tmp", so /d/report.pdf becomes
		// /d/report.pdf.tmp in the same directory as the final file.
		File temp = new File(destination.getCanonicalPath().concat(".tmp"));
		FileUtils.createParentDirectories(temp);

		try {

			writeToFile(request, destination, maxSize, entity, temp, progressListener);

		} finally {
			// try to clean temporary file
			if (temp.exists() && !temp.delete()) {
				Log.w("igHttpClient", "Unable to cleanup temporary file");
			}
		}
	}

	@SneakyThrows
	private static void writeToFile(HttpRequestBase request, File destination, int maxSize,
			HttpEntity entity, File temp, ProgressListener progressListener) {
		// extract data from response into the temporary file
		InputStream inStream = openContent(entity);	
				
		try {

			copyStream(inStream, temp, entity.getContentLength(), request, maxSize, progressListener);

		} finally {
			// The input is closed before the rename. copyStream has already closed the output, so
			// the file is moved only after it is complete.
			FileUtils.closeQuietly((Closeable) inStream);
		}

		// rename temp file to destination file
		if (!temp.renameTo(destination)) {
			throw new IOException("Could not create destination file");
		}
	}

	private static void copyStream(InputStream inStream, File temp, long length, HttpRequestBase request, int maxSize, ProgressListener progressListener)
            throws IOException
    {
		// Passing false truncates any temp file left over from an earlier attempt.
		FileOutputStream output = new FileOutputStream(temp, false);
		try {
			int chunkLen = 4096;
			byte[] chunk = new byte[chunkLen];
			int count; // bytes read into the chunk

			// A negative length means the entity did not state its size. The running total is
			// checked after each read, and progress is reported with a total of -1.
			if (length < 0) {
				int downloadLength = 0;
				while ((count = inStream.read(chunk)) != -1) {
					// check for size limitation
                    checkSizeLimit(request, downloadLength += count, maxSize);
					output.write(chunk, 0, count);
                    reportProgress(progressListener, downloadLength, length);
				}
			} else {

                // check for size limitation
                checkSizeLimit(request, (int) Math.min(length, (long) Integer.MAX_VALUE), maxSize);

                boolean isFinished = false;
                long leftToRead = length;
                while (!isFinished) {
                    count = inStream.read(chunk, 0, chunkLen);
                    if (count == -1) {
                        isFinished = true;
                    } else {
                        output.write(chunk, 0, count);
                        leftToRead -= count;
                        // Floored at zero so the reported progress never exceeds length, even if
                        // the server sends more bytes than it declared.
                        if (leftToRead < 0) {
                            leftToRead = 0;
                        }
                        reportProgress(progressListener, length - leftToRead, length);
                    }
                }
			}
			
		} finally {
			FileUtils.closeQuietly(output);
		}
	}

    private static void reportProgress(ProgressListener progressListener, long progress, long length) {
        if (progressListener != null) {
             progressListener.onProgress(progress, length);
        }
    }

    @SneakyThrows
    private static void checkSizeLimit(HttpRequestBase request, int length, int maxSize) {
        // A maxSize of 0 turns the limit off. The request is aborted before the exception is
        // thrown, so the transfer stops while the callers' finally blocks clean up.
        if (maxSize != 0 && length > maxSize) {
            request.abort();
            throw new DownloadSizeExceedsLimitException();
        }
    }

    private static InputStream openContent(HttpEntity entity) throws IOException
    {
        // Returns a GZIP-decoding stream when the entity is marked as gzip-encoded, and the raw
        // content otherwise.
        return AndroidHttpClient.getUngzippedContent(entity);

    }

	public static String getLastHeader(HttpMessage response, String name) {
		Header[] headers = response.getHeaders(name);
		// When a header repeats, the last occurrence is returned. Returns null when the header is
		// absent.
		String value = headers.length > 0 ? headers[headers.length - 1]
				.getValue() : null;
		return value;
	}

	public static void disableTranslation(HttpRequestBase httpRequest) {

		// Uses setHeader, so any earlier Translate header is replaced.
		httpRequest.setHeader("Translate", "f");
	}

	public static Map<String, String> headersToMap(Header[] headers) {
		Map<String, String> headerMap = new HashMap<String, String>();
		// A later header with the same name overwrites an earlier one, so only the last value per
		// name remains. HashMap keys are case-sensitive, so names that differ only in case get
		// separate entries.
		for (Header header : headers) {
			headerMap.put(header.getName(), header.getValue());
		}
		return headerMap;
	}
}
