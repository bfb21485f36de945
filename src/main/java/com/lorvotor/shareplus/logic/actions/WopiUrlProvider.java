/*
 * Turns an item into URLs. The display name is the item's encoded absolute URL with open-mode
 * query flags added by content type. The source name is a viewer frame URL, built only for three
 * file extensions.
 */
package com.lorvotor.shareplus.logic.actions;

import com.lorvotor.shareplus.field.DefaultFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.WebNode;
import com.lorvotor.shareplus.logic.DocumentNamer;
import com.lorvotor.utils.UriUtils;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public final class WopiUrlProvider implements DocumentNamer {
	
	@Override
	public String getDisplayName(SharePointItem item) {
		String displayName = "";
		Map<String, String> props = item.getProperties();
		// Without the encoded URL property the result stays the empty string; if the content type
		// passes both instanceof checks, both flags are appended.
		if(props.containsKey("ows_EncodedAbsUrl")) {
			displayName = props.get("ows_EncodedAbsUrl");
			if(item.getContentType() instanceof DefaultFieldDef) {
				displayName = UriUtils.appendQuery(displayName, "DefaultItemOpen=1");
			}
			if(item.getContentType() instanceof WebNode) {
				displayName = UriUtils.appendQuery(displayName, "isdlg=1");
			}
		}
		return displayName;
	}
	
	@Override
	public String getSourceName(SharePointItem item) {
		// Any other extension, including null, yields null.
		if(ArrayUtils.contains(new String[] { "docx", "xlsx", "pptx" }, item.getFileExtension())) {
			String redirect =
					item.getSite().getSiteLibrary().getUrl() + "/"
							+ "_layouts/15/WopiFrame.aspx"
							+ "?sourcedoc=" + item.getUrl() + "&action=default";
			return redirect;
		}
		return null;
	}
}
