/*
 * Service exposing a minimal account authenticator so the sync framework has an account to sync
 * with. getAccount builds the same fixed name and type on each call, and the authenticator created
 * in onCreate is returned from onBind. The authenticator rejects adding accounts, refuses removal,
 * returns null for credential confirmation and throws for token, feature and property requests.
 */
package com.lorvotor.shareplus.logic.sync.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class GenericAccountService extends Service {

	/**
	 * A new Account instance is returned each time; it equals earlier ones because Account
	 * equality rests on name and type.
	 */
	public static Account getAccount() {
		return new Account("SharePlus", "com.lorvotor.shareplus.account");
	}
	/**
	 * Created in onCreate, which the system runs before onBind.
	 */
	private Authenticator authenticator;
	
	@Override
	public void onCreate() {
		Log.i("GenericAccountService", "Service created");
		authenticator = new Authenticator(this);
	}
	
	@Override
	public void onDestroy() {
		Log.i("GenericAccountService", "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
	
	public static final class Authenticator extends AbstractAccountAuthenticator {
		
		public Authenticator(Context context) {
			super(context);
		}
		
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Reports an unsupported-operation error in the result bundle instead of throwing, so
		 * callers receive a message.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
								 String authTokenType, String[] requiredFeatures, Bundle options) {
			
			final Bundle result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one account is supported");
			return result;
		}
		
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
										 Account account, Bundle options) {
			return null;
		}
		
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
								   String authTokenType, Bundle options) {
			
			throw new UnsupportedOperationException();
		}
		
		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
										String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
								  Account account, String[] features) {
			
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
											   Account account) {
			// A false result tells the account manager that the account may not be removed.
			final Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
