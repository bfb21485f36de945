/*
 * Runs BillingHelper under Robolectric against an in-process billing service bound in place of the
 * store's. There are three cases: no service at all, a purchase whose signature fails to verify,
 * and restore paging that follows continuation tokens. BillingHelper is initialized on every
 * restore. The main looper is idled so that posted results and callbacks run before the
 * assertions.
 */
package com.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	private static final String PRODUCT = "shareplus.subscription.pro.yearly.17_99";
	private static final String PURCHASED = "{\"productId\":\"" + PRODUCT + "\",\"purchaseState\":0}";

	private final Application app = RuntimeEnvironment.getApplication();

	/** A billing service of the test's own: pages by continuation token, a buy intent. */
	private static class TestBilling extends IInAppBillingService.Stub {
		/**
		 * Pages returned by getPurchases, keyed by continuation token. The null key is the first
		 * page.
		 */
		final Map<String, Bundle> pages = new HashMap<>();
		int calls;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = page(null, null);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
			// After five calls this throws, so a restore that kept paging fails instead of looping
			// forever.
			if (++calls > 5)
				throw new RemoteException("paging does not end");
			return pages.get(continuationToken);
		}
	}

	/**
	 * Builds a successful page. The data and signature lists always hold one purchase, but the
	 * item list holds the product only when one is given. A token is added only when non-null, and
	 * a page without a token is the last page.
	 */
	private static Bundle page(String product, String token) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", product == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(product)));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PURCHASED)));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("c2lnbmF0dXJl")));
		if (token != null)
			bundle.putString("INAPP_CONTINUATION_TOKEN", token);
		return bundle;
	}

	/**
	 * Makes the package manager resolve the billing bind intent. It then makes the shadow
	 * application connect a bind of that intent to this TestBilling binder, which the test can
	 * then fill with pages.
	 */
	private TestBilling bindTestBilling() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "TestBilling";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		TestBilling billing = new TestBilling();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "TestBilling"), billing);
		return billing;
	}

	/**
	 * Runs a restore synchronously by idling the main looper. The returned value is null if the
	 * callback never ran.
	 */
	private Purchase restore() {
		Purchase[] result = new Purchase[1];
		BillingHelper.initialize(app);
		BillingHelper.getInstance().restorePurchases(PRODUCT, purchase -> result[0] = purchase);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void withoutBillingServiceRestoreIsUnpaidAndPurchaseShowsError() {
		// With no service bound, the state stays Unknow rather than Unpurchased, and starting a
		// purchase shows an error dialog.
		assertEquals(Purchase.PurchaseState.Unknow, restore().getState());

		BillingHelper.getInstance().purchaseSubscription(Robolectric.setupActivity(Activity.class), PRODUCT);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused() {
		TestBilling billing = bindTestBilling();
		billing.pages.put(null, page(PRODUCT, null));
		// The page carries the product with a signature that does not verify, so restore reports
		// Unpurchased.
		assertEquals(Purchase.PurchaseState.Unpurchased, restore().getState());

		Activity activity = Robolectric.setupActivity(Activity.class);
		boolean[] notified = new boolean[1];
		PurchaseListener listener = () -> notified[0] = true;
		BillingHelper.getInstance().addListener(listener);
		BillingHelper.getInstance().purchaseSubscription(activity, PRODUCT);
		shadowOf(Looper.getMainLooper()).idle();
		// The buy intent from getBuyIntent is present, so no error dialog appears at this stage.
		assertNull(ShadowDialog.getLatestDialog());

		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASED).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// The refusal shows up as no listener notification plus an error dialog after the result
		// arrives.
		BillingHelper.getInstance().onActivityResult(activity, 10001, Activity.RESULT_OK, result);
		BillingHelper.getInstance().removeListener(listener);
		assertFalse(notified[0]);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void restoreEndsWhenPagesStopCarryingAToken() {
		TestBilling billing = bindTestBilling();
		billing.pages.put(null, page(null, "t1"));
		billing.pages.put("t1", page(null, null));
		assertEquals(Purchase.PurchaseState.Unpurchased, restore().getState());
		// The null-key page carries token "t1" and the "t1" page carries none, so exactly two
		// calls are made.
		assertEquals(2, billing.calls);
	}
}
