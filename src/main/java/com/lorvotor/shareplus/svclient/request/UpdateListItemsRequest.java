package com.lorvotor.shareplus.svclient.request;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Request for the UpdateListItems operation of the Lists service.
 *
 */
public final class UpdateListItemsRequest extends ServiceRequest {
  private SpList list;

  /**
   * Written as Batch methods in the order they were added.
   */
  private List<ItemUpdateWriter> items;
  private String rootFolder;

  /**
   * Creates new request for the specified list and root folder.
   *
   */
  private UpdateListItemsRequest(SpList list, String rootFolder_) {
    super("UpdateListItems", "Lists");
    this.list = list;
    rootFolder = rootFolder_;
    items = new ArrayList<>();
  }

  public void addItem(ItemUpdateWriter item) {
    items.add(item);
  }

  @Override
  protected void writeBody(Writer writer) throws IOException {
    writer.append("<listName>")
        .append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(list.getName()))
        .append("</listName>")
        .append("<updates>");

    // A null root folder leaves out the RootFolder attribute. Otherwise a leading slash is added
    // once and stored back, so writing the body again does not add a second slash.
    if(rootFolder != null){
      if(!rootFolder.startsWith("/")){
        rootFolder = "/"+rootFolder;
      }
      // OnError="Continue" asks the server to go on with later methods when one fails.
      // DateInUtc="True" marks date values as UTC.
      writer.append("<Batch OnError=\"Continue\" DateInUtc=\"True\" RootFolder=\"" + org.apache.commons.lang3.StringEscapeUtils.escapeXml10(rootFolder) + "\">");
    }

    else{
      writer.append("<Batch OnError=\"Continue\" DateInUtc=\"True\">");
    }
    // Method IDs start at 1 and rise by one per item. Two items give ID="1" and ID="2".
    int methodId = 1;
    // With no items an empty Batch is still written.
    for(ItemUpdateWriter item : items) {
      writer.append("<Method ID=\"" + methodId + "\" Cmd=\"" + item.getActionLabel() + "\">");
      item.writeFields(writer);
      writer.append("</Method>");
      methodId++;
    }
    writer.append("</Batch>");
    writer.append("</updates>");
  }

  /**
   * Creates new item update request for the specified SharePoint list and field value collection.
   *
   * @param list SharePoint list
   * @param fields field value collection
   * @return request object
   */
  public static UpdateListItemsRequest createForList(SpList list, String itemId, Map<String, Object> fields, String rootFolder) {
    UpdateListItemsRequest req = new UpdateListItemsRequest(list, rootFolder);
    req.addItem(ItemUpdateWriter.forNew(list, itemId, fields, rootFolder));
    return req;
  }

  /**
   * Creates new item update request for the specified SharePoint item and field value collection.
   *
   * @param item SharePoint item
   * @param fields field value collection
   * @return request object
   */
  public static UpdateListItemsRequest createWithFields(SharePointItem item, Map<String, Object> fields) {
    UpdateListItemsRequest req = new UpdateListItemsRequest(item.getSite(), item.getFolderPath());
    req.addItem(ItemUpdateWriter.forUpdate(item, fields));
    return req;
  }

  /**
   * Creates new item update request for deleting the specified SharePoint item.
   *
   * @param item SharePoint item
   * @return request object
   */
  public static UpdateListItemsRequest createForItem(SharePointItem item) {
    UpdateListItemsRequest req = new UpdateListItemsRequest(item.getSite(), item.getFolderPath());
    req.addItem(ItemUpdateWriter.forDelete(item));
    return req;
  }

}
