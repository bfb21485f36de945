/*
 * Document kind, which create builds for 0101 ids not claimed by an earlier prefix. Its menu
 * appends a document view to the default items, and editability is refused for the kinds in
 * excludedTypes.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.command.CommandType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DocumentContentType extends ContentType {
	private List<ContentTypeId> excludedTypes = Collections.unmodifiableList(Arrays.asList(new ContentTypeId[]{
		ContentTypeId.SPContentTypeLinkToDocument,
		ContentTypeId.SPContentTypeMasterPage,
		ContentTypeId.SPContentTypeSystemMasterPage,
		ContentTypeId.SPContentTypeBasicPage,
		ContentTypeId.SPContentTypeSystemPageLayout,
		ContentTypeId.SPContentTypeDublinCoreColumns,
		ContentTypeId.SPContentTypeReportBuilder,
		ContentTypeId.SPContentTypeReportDataSource,
		ContentTypeId.SPContentTypeReportBuilderModel,
		ContentTypeId.SPContentTypeListViewStyle,
	}));

	@Override
	final public List<ViewItem> createMenuItems(SiteWrapper siteWrapper) {
		List<ViewItem> items = super.createDefaultMenuItems(siteWrapper);
		ViewItem view = new ViewItem(siteWrapper, ItemKind.Document, CommandType.ViewDocument);
		items.add(view);

		return items;
	}

	@Override
	final public boolean isEditable() {
		// Example on a list that is not external: an id starting 01010A resolves to LinkToDocument
		// and is not editable, while one starting 010104 resolves to Document and is editable.
		ContentTypeId ctid = getContentTypeId();
		return !excludedTypes.contains(ctid);
	}
}
