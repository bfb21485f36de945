package com.lorvotor.shareplus.config.sections;

import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.config.ConfigValue;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SitesSection implements ConfigValue {

	@Override
	public String getValue() {
		return "Sites";
	}

	/**
	 * Creates or updates a portal for each portal definition and unregisters configured portals
	 * that are no longer defined.
	 * @param input the array of portal definitions, each a map with:
	 *   - URL: contains the URL to the portal
	 *   - Name: Display name to use for the portal
	 *   - Order: number used for ordering portals
	 *   - AuthMode: type of authentication to use
	 *   - AccountName: name of the account to bind the portal to
	 *   - Username: username to use for logging in 
	 *   - Password: password to use for logging in
	 *   - Domain: domain to use for logging in on the client
	 */
	@Override
	public void setValue(Object input) {
		Object rawPortals = input;
		if (rawPortals != null && rawPortals instanceof Object[]) {
			Object[] portals = (Object[]) rawPortals;
			DataManager ds = ServiceLocator.getSyncService();
			List<SiteSettings> sites = ds.getSites();

			List<SiteSettings> configuredSites = new ArrayList<SiteSettings>();
			for (Object entry : portals) {
				if (entry instanceof Map) {
					Map<String, Object> portal = (Map<String, Object>) entry;
					SiteSettings site = parseSite(portal, sites);
					if (site != null) {
						configuredSites.add(site);
					}
				}
			}
			
			for (SiteSettings site : sites) {
				// Only sites with the configured flag that did not come out of this pass are
				// affected. Membership is decided by SiteSettings.equals.
				boolean shouldUnregister = site.isMySiteFlag() && !configuredSites.contains(site);
				if (shouldUnregister) {
					ds.removeSite(site.getId());
				}
			}
		}
	}

	/**
	 * URLs are compared ignoring case; a null url matches nothing.
	 */
	private SiteSettings findSiteByUrl(List<SiteSettings> sites, String url) {
		if (url != null) {
			for (SiteSettings siteSettings : sites) {
				if (url.equalsIgnoreCase(siteSettings.getSiteUrl())) {
					return siteSettings;
				}
			}
		}
		return null;
	}

	/**
	 * A bare account has only a title and is saved with a null password.
	 */
	private ItemFields createBareAccount(String accountName) {
		ItemFields account = new ItemFields();
		account.setTitle(accountName);
		ServiceLocator.getSyncService().saveAccount(account, null);
		return account;
	}

	private ItemFields createAccountFromSite(Map<String, Object> siteDef, String accountName) {
		ItemFields account = new ItemFields();
		account.setTitle(accountName);
		account.setPath((String) siteDef.get("Domain"));
		account.setKind((String) siteDef.get("Username"));
		String password = (String) siteDef.get("Password");
		ServiceLocator.getSyncService().saveAccount(account, password);
		return account;
	}

	/**
	 * A new AccountName reuses a local account with that name or creates one from the portal's
	 * Domain, Username and Password. Without a new name, createSite takes the current account or a
	 * bare one, while updateSite gets null and keeps its account.
	 */
	private ItemFields resolveAccount(Map<String, Object> portal, SiteSettings site, boolean createBareAccount) {
		ItemFields oldAccount = site.getAccount();
		String accountName = (String) portal.get("AccountName");
		ItemFields account = null;
		// A name equal to the bound account's title counts as no change.
		if (accountName != null && (oldAccount == null || !accountName.equals(oldAccount.getTitle()))) {
			// look for different account and if not present create a new one
			account = ServiceLocator.getSyncService().getAccountByName(accountName);
			if (account == null) {
				account = createAccountFromSite(portal, accountName);
			}
		} else if (createBareAccount) {
			ItemFields defaultAccount = ServiceLocator.getSyncService().getDefaultAccount();
			if (defaultAccount != null) {
				account = defaultAccount;
			} else {
				if (accountName == null) {
					accountName = site.getTitle();
				}
				account = createBareAccount(accountName);
			}
		}
		return account;
	}

	private AuthType parseAuthMode(Map<String, Object> portal) {
		return AuthType.fromNumber((Number) portal.get("AuthMode"));
	}

	/**
	 * Applies a portal definition to the portal list of the app.
	 */
	private SiteSettings parseSite(Map<String, Object> portal, List<SiteSettings> cmTable) {
		String siteUrl = (String) portal.get("URL");
		String title = (String) portal.get("Name");
		// Both URL and Name are required. A portal without them returns null, so an existing site
		// at that URL counts as no longer defined.
		if (TextUtils.isEmpty(siteUrl) || TextUtils.isEmpty(title)) {
			Log.e("SitesSectionManager", "URL or Title not defined. Portal ignored.");
		} else {
			try {
				// The normalized URL is used both for the lookup and as the stored URL.
				siteUrl = StringUtils.normalizeUrl(siteUrl, true);
			} catch (URISyntaxException e) {
				Log.e("SitesSectionManager", "URL could not be sanitized. Portal ignored.");
				return null;
			} catch (MalformedURLException e) {
				Log.e("SitesSectionManager", "URL could not be sanitized. Portal ignored.");
				return null;
			}
			SiteSettings site = findSiteByUrl(cmTable, siteUrl);
			return (site == null)
					? createSite(portal, title, siteUrl)
					: updateSite(portal, site, title, siteUrl);
		}
		return null;
	}

	private SiteSettings createSite(Map<String, Object> input, String title, String siteUrl) {
		Number orderIndex = (Number) input.get("Order");
		AuthType authType = parseAuthMode(input);

		SiteSettings site = new SiteSettings();
		site.setTitle(title);
		site.setSiteUrl(siteUrl);
		// Order is stored in the requestTimeout field; a missing Order gives 0.
		site.setRequestTimeout((orderIndex != null) ? orderIndex.intValue() : 0);
		site.setScope(authType);
		// The title is set first because the bare-account fallback names the account after it.
		site.setAccount(resolveAccount(input, site, true));
		// This flag marks the site as configured, which the unregister pass in setValue checks.
		site.setMySiteFlag(true);

		DataManager ds = ServiceLocator.getSyncService();
		ds.addSite(site);
		return site;
	}

	private SiteSettings updateSite(Map<String, Object> input, SiteSettings site, String title, String siteUrl) {
		Number orderIndex = (Number) input.get("Order");
		AuthType authType = parseAuthMode(input);
		boolean shouldPersist = false;

		if (!site.isMySiteFlag()) {
			shouldPersist = true;
			site.setMySiteFlag(true);
		}
		ItemFields account = resolveAccount(input, site, false);
		if (account != null) {
			shouldPersist = true;
			site.setAccount(account);
		}
		if (title != null && !title.equals(site.getTitle())) {
			shouldPersist = true;
			site.setTitle(title);
		}
		// A missing Order keeps the current value, whereas createSite falls back to 0.
		if (orderIndex != null && orderIndex.intValue() != site.getRequestTimeout()) {
			shouldPersist = true;
			site.setRequestTimeout(orderIndex.intValue());
		}
		if (authType != site.getScope()) {
			shouldPersist = true;
			site.setScope(authType);
		}

		if (shouldPersist) {
			ServiceLocator.getSyncService().updateSite(site);
		}
		return site;
	}
}
