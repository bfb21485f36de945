/*
 * Outcome of a search; SearchResponse starts at UNDEFINED, SUCCESS marks a result, and each ERROR_
 * value names a failure cause.
 */
package com.lorvotor.shareplus.field;

public enum SearchStatus {
    SUCCESS,
    ERROR_ALL_NOISE,
    ERROR_NO_RESPONSE,
    ERROR_BAD_PROPERTY,
    ERROR_BAD_QUERY,
    ERROR_BAD_SCOPE,
    ERROR_BAD_REQUEST,
    ERROR_NO_RESULTS_FOUND,
    ERROR_NO_QUERY,
    /**
     * Authorization required
     */
    ERROR_NO_AUTHORIZATION,
    /**
     * Other server-side error
     */
    ERROR_SERVER,
    UNDEFINED;
}
