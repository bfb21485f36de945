/*
 * Form handler for content types whose new-item URL contains the forms path. Sharing needs the
 * enterprise license and a writable list, and the DispForm, EditForm and NewForm URLs are built
 * from the list's parent URI rather than the fixed forms page.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;

public final class NintexTasksHandler extends NintexActionHandler
{
	public NintexTasksHandler(ConnectivityCheck connectivity, String model)
	{
		super(connectivity, model);
	}
	
	@Override
	public boolean canShare(SpList list, ContentType type)
	{
		return LicenseGate.isEnterprise() && !list.isReadOnly() && NintexFormUrls.usesFormsPath(type);
	}
	
	@Override
	protected String previewUrl(SharePointItem previewItem)
	{
		return NintexFormUrls.displayUrl(previewItem);
	}
	
	@Override
	protected String openUrl(SharePointItem openItem)
	{
		return NintexFormUrls.editUrl(openItem);
	}
	
	@Override
	protected String newItemUrl(ContentType type, SpList list, String part)
	{
		// The new-item URL depends only on the content type's list template and ID.
		return NintexFormUrls.newItemUrl(type);
	}
}
