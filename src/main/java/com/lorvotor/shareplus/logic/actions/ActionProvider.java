/*
 * Builds the list of action entries shown for one item. listChildren takes the wrapped site and,
 * when it holds an item, first adds the content type's own menu entries and then the document
 * actions. Document actions come only for document-type items: open online when that command
 * reports it available, replace unless the content type is a wiki, link or form, and either
 * check-in with discard or check-out, depending on the item's check-out state.
 */
package com.lorvotor.shareplus.logic.actions;

import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ContentTypeId;
import com.lorvotor.shareplus.field.ItemKind;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteWrapper;
import com.lorvotor.shareplus.field.ViewItem;
import com.lorvotor.shareplus.logic.ChildItemLister;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.OpenInOfficeOnlineCommand;

import java.util.ArrayList;
import java.util.List;

public class ActionProvider implements ChildItemLister {
	
	/**
	 * Returns an empty list for non-document items, so listChildren can add the result
	 * unconditionally.
	 */
	private List<ViewItem> buildDocumentActions(SharePointItem item, SiteWrapper site) {
		List<ViewItem> list = new ArrayList<ViewItem>();
		if(item.isDocumentType()) {
			
			if(OpenInOfficeOnlineCommand.isAvailable(item)) {
				list.add(new ViewItem(site, ItemKind.Document, CommandType.OpenMSOfficeOnline));
			}
			
			if(supportsReplace(item)) {
				list.add(new ViewItem(site, ItemKind.Document, CommandType.ReplaceDocument));
			}
			
			// A checked-out item gets check-in and discard together; any other document gets only
			// check-out, so exactly one of the two states is offered.
			if(item.isCheckedOut()) {
				list.add(new ViewItem(site, ItemKind.Properties, CommandType.CheckIn));
				list.add(new ViewItem(site, ItemKind.Properties, CommandType.DiscardCheckOut));
			}
			else {
				list.add(new ViewItem(site, ItemKind.Properties, CommandType.CheckOut));
			}
		}
		return list;
	}
	
	private boolean supportsReplace(SharePointItem item) {
		return item.getContentType().isDocument() 
				&& item.getContentType().getContentTypeId() != ContentTypeId.SPContentTypeWiki
				&& item.getContentType().getContentTypeId() != ContentTypeId.SPContentTypeDocumentLink
				&& item.getContentType().getContentTypeId() != ContentTypeId.SPContentTypeForm;
	}
	
	@Override
	public final List<ViewItem> listChildren(SiteWrapper site) {
		List<ViewItem> list = new ArrayList<ViewItem>();
		ColumnInfo siteInfo = site.getSite();
		if(siteInfo instanceof SharePointItem) {
			SharePointItem item = (SharePointItem) siteInfo;
			ContentType contentType = item.getContentType();
			if(contentType != null) {
				list.addAll(contentType.createMenuItems(site));
			}
			list.addAll(buildDocumentActions(item, site));
		}
		return list;
	}
}
