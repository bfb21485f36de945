/*
 * Form handler for content types whose addon has a launch page URL. Sharing needs the enterprise
 * license, a writable list and hasLaunchUrl, and all three URLs come from the forms-page builders
 * in NintexFormUrls.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;

public final class NintexFormsHandler extends NintexActionHandler
{
	public NintexFormsHandler(ConnectivityCheck connectivity, String model)
	{
		super(connectivity, model);
	}
	
	@Override
	public boolean canShare(SpList list, ContentType type)
	{
		return LicenseGate.isEnterprise() && !list.isReadOnly() && NintexFormUrls.hasLaunchUrl(type);
	}
	
	@Override
	protected String previewUrl(SharePointItem previewItem)
	{
		return NintexFormUrls.previewUrl(previewItem);
	}
	
	@Override
	protected String openUrl(SharePointItem openItem)
	{
		return NintexFormUrls.openUrl(openItem);
	}
	
	@Override
	protected String newItemUrl(ContentType type, SpList list, String part)
	{
		// The list name is passed as the list ID, and newFormUrl drops its first and last
		// characters.
		return NintexFormUrls.newFormUrl(type, list.getName(), part);
	}
}
