/*
 * Stand-in for the app store's in-app billing service interface (the AIDL interface
 * com.android.vending.billing.IInAppBillingService and its Stub), which is not served by any
 * registry. Only the members BillingHelper calls. No billing service runs here, so the app finds
 * none and answers unpaid; a service in the same process (a Stub subclass) is called directly,
 * and calls to a service in another process fail with RemoteException.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService) local;
			return new IInAppBillingService() {
				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
					throw new RemoteException("billing service in another process is not supported");
				}

				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
					throw new RemoteException("billing service in another process is not supported");
				}

				@Override
				public IBinder asBinder() {
					return binder;
				}
			};
		}
	}
}
