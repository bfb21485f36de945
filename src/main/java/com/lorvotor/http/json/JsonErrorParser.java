package com.lorvotor.http.json;

import com.lorvotor.http.ResponseBodyReader;

/**
 * Keeps the body of an error response, a JSON text; ServiceClientImpl holds one but no call reads
 * it yet.
 */
public class JsonErrorParser extends ResponseBodyReader {
}
