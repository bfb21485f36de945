/*
 * Applies the Accounts configuration section, an array of account definition maps, to the accounts
 * stored by the sync service. It also picks the account that a configuration load should use.
 * setValue indexes the stored accounts by title, then, for each definition map, creates a missing
 * account or rewrites an existing one that requests ForceUpdate. findAccount and
 * getConfigurationAccount return a stored account, a default one or a newly saved one, and every
 * creation path ends in saveAccount, which reads the account back by title.
 */
package com.lorvotor.shareplus.config.sections;

import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.config.ConfigValue;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.ItemFields;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public final class AccountsSection implements ConfigValue {

	@Override
	public String getValue() {
		return "Accounts";
	}

	@Override
	public void setValue(Object input) {
		// Creates accounts that don't exist locally yet and updates existing ones
		// whose definition requests a forced update.
		Object accounts = input;
		// Any value other than an Object array is ignored, and stored accounts stay untouched.
		if (accounts != null && accounts instanceof Object[])
		{
			Map<String, ItemFields> existingAccounts = new HashMap<String, ItemFields>();
			for (ItemFields account : ServiceLocator.getSyncService().getAccounts()) {
				// Titles act as keys; when two stored accounts share a title, the later one
				// replaces the earlier.
				existingAccounts.put(account.getTitle(), account);
			}
			for (Object entry : (Object[]) accounts) {
				if (entry instanceof Map<?, ?>) {
					Map<String, Object> accountDef = (Map<String, Object>) entry;
					applyAccount(accountDef, existingAccounts);
				}
			}
		}
	}

	private void applyAccount(Map<String, Object> accountDef, Map<String, ItemFields> existingAccounts) {
		if (accountDef == null) {
			Log.e("AccountsSectionManager", "Account info empty. Ignoring Account definition.");
		} else {
			String name = (String) accountDef.get("Name");
			if (TextUtils.isEmpty(name)) {
				Log.e("AccountsSectionManager", "Account name not defined. Ignoring Account definition.");
			} else
			{
				// Look up the local account
				ItemFields account = existingAccounts.get(name);
				if (account == null) {
					// Creates account
					createAccount(accountDef, false);
				}
				else { // Update Case
					// An existing account stays unchanged unless ForceUpdate is exactly Boolean
					// true; a missing key counts as false.
					boolean shouldUpdate = BooleanUtils.isTrue((Boolean) accountDef.get("ForceUpdate"));
					if (shouldUpdate) {
						applyAccountFields(account, accountDef);
						String pw = (String) accountDef.get("Password");
						try {
							// A failed update is only logged, so the remaining definitions are
							// still applied.
							ServiceLocator.getSyncService().updateAccount(account, pw);
						} catch (DataManagerException e) {
							Log.e("AccountsSectionManager", "error: could not update account " + name, e);
						}
					}
				}
			}
		}
	}

	private void applyAccountFields(ItemFields account, Map<String, Object> accountDef) {
		// Definition keys map as Domain to path, Username to kind and IsDefault to locked; the
		// account is also unhidden.
		account.setHidden(false);
		account.setPath((String) accountDef.get("Domain"));
		account.setKind((String) accountDef.get("Username"));
		account.setLocked(BooleanUtils.isTrue((Boolean) accountDef.get("IsDefault")));
	}


	/**
	 * Resolution order: a stored account with the given name, then a matching or default
	 * definition saved as a shared account. When no definition exists, the default account is
	 * used. With no definition and no default account, createAccount logs and returns null.
	 */
	public ItemFields findAccount(Object input, String accountName)
	{
		DataManager syncService = ServiceLocator.getSyncService();
		
		// Look up an existing account by name
		if (StringUtils.isNotEmpty(accountName)) {
			ItemFields account = syncService.getAccountByName(accountName);
			if (account != null) {
				return account;
			}
		}

		// Account was not found, either because it was not defined or no account name was given.

		// get account definition from the configuration
		Map<String, Object> accDef = findAccountDefinition(input, accountName);

		if (accDef == null) {
			// if no account was defined, get the current account and use that one
			ItemFields account = syncService.getDefaultAccount();
			if (account != null) {
				return account;
			}
		}

		// create shared account
		return createAccount(accDef, true);
	}

	public ItemFields getConfigurationAccount() {
		ItemFields shareAccount = new ItemFields();
		shareAccount.setTitle("Configuration's Account");
		shareAccount.setKind(""); // Username
		shareAccount.setPinned(true);
		shareAccount.setLocked(true);

		// Returns the stored copy read back by title, not the local object.
		return saveAccount(shareAccount, ""); // Password
	}

	private Map<String, Object> findAccountDefinition(Object input, String shareAccountKey)
	{
		Map<String,Object> defaultAccount = null;

		Object accounts = input;
		if (accounts != null && accounts instanceof Object[])
		{
			Object[] accountsArray = (Object[])accounts;
			// With a name, a definition whose Name equals it is returned at once; otherwise the
			// last IsDefault definition is the result. For definitions A (default) and B, key B
			// returns B and key C returns A.
			boolean shouldNotUseDefaultAccount = StringUtils.isNotEmpty(shareAccountKey);
			for (Object entry : accountsArray) {

				if (entry instanceof Map<?, ?>)
				{
					Map<String, Object> accDef = (Map<String, Object>) entry;

					if (shouldNotUseDefaultAccount)
					{
						String accKey = (String)accDef.get("Name");
						if (shareAccountKey.equals(accKey))
						{
							return accDef;
						}
					}
					// the last account flagged as default is the fallback
					boolean isDefault = BooleanUtils.isTrue((Boolean) accDef.get("IsDefault"));
					if (isDefault) defaultAccount = accDef;
				}
			} // end of for loop
		}
		return defaultAccount;
	}

	private ItemFields createAccount(Map<String, Object> accountDef, boolean shared) {
		if (accountDef == null) {
			Log.e("AccountsSectionManager", "Account info empty. Ignoring Account definition.");
		} else {
			ItemFields newAccount = new ItemFields();
			newAccount.setTitle((String) accountDef.get("Name"));
			newAccount.setPinned(shared);
			applyAccountFields(newAccount, accountDef);

			String pw = (String) accountDef.get("Password");
			return saveAccount(newAccount, pw);
		}
		return null; // no account definition given
	}

	private ItemFields saveAccount(ItemFields account, String password)
	{
		DataManager ds = ServiceLocator.getSyncService();
		ds.saveAccount(account, password);
		return ds.getAccountByName(account.getTitle());
	}
}
