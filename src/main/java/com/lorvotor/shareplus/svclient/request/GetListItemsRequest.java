/*
 * Lists GetListItems call using only the shared ListQueryRequest body, with no extra elements.
 */
package com.lorvotor.shareplus.svclient.request;

public final class GetListItemsRequest extends ListQueryRequest {

	public GetListItemsRequest(String id, String view, Integer limit) {
		super("GetListItems", id, view, limit);
	}

}
