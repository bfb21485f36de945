/*
 * Sends an UndoCheckOut call in the Lists service group for the page at the given URL.
 */
package com.lorvotor.shareplus.svclient.request;

public class UndoCheckOutRequest extends PageUrlRequest {
  public UndoCheckOutRequest(String pageUrl) {
    super("UndoCheckOut", "Lists", pageUrl);
  }
}
