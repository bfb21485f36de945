/*
 * Decides whether a content type may be opened with the Nintex screens: never under an enterprise
 * license, otherwise only for non-null types that are Nintex forms, workflow tasks or workflow
 * variants.
 */
package com.lorvotor.shareplus.ui.nintex;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.api.impl.nintex.NintexFormUrls;
import com.lorvotor.shareplus.field.ContentType;

public final class NintexAccess {
	public static boolean canUse(ContentType type) {
		if (LicenseGate.isEnterprise()) return false;

		return isSupportedItem(type);
	}

	private static boolean isSupportedItem(ContentType type) {
		if (type == null) return false;

		return NintexFormUrls.isNintexForm(type) || type.isNintexWorkflowTask() || type.isWorkflowVariant();
	}
}
