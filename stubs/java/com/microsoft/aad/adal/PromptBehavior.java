// Stand-in for com.microsoft.aad.adal.PromptBehavior (Azure AD sign-in, ADAL): when the sign-in asks
// the user; Always = every time, even with a cached token.
package com.microsoft.aad.adal;

public enum PromptBehavior {
	Always
}
