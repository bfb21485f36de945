// Stand-in for com.microsoft.aad.adal.UserInfo (Azure AD sign-in, ADAL): the signed-in user.
package com.microsoft.aad.adal;

public class UserInfo {
	private final String displayableId;
	private final String givenName;
	private final String familyName;

	/** displayableId: the user's sign-in name (user@tenant). */
	public UserInfo(String displayableId, String givenName, String familyName) {
		this.displayableId = displayableId;
		this.givenName = givenName;
		this.familyName = familyName;
	}

	public String getDisplayableId() {
		return displayableId;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}
}
