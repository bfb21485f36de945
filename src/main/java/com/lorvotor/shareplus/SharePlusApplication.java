/*
 * Starts the app's process-wide services when Android creates the Application object, through a
 * static initialize that runs once and can also be called directly with a context. It sets up
 * crash reporting, applies the PRNG fixes and stores the context. It then hands most of the wiring
 * to AppInitializer, followed by config updates, sync set-up and a background sync-file refresh.
 * For non-enterprise licenses it also checks the subscription.
 */
package com.lorvotor.shareplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieSyncManager;

import com.billing.BillingHelper;
import com.billing.Purchase;
import com.billing.PurchaseQueryCallback;
import com.lorvotor.crypto.PrngFixes;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.xmlparse.ActionReporter;
import com.lorvotor.shareplus.xmlparse.CrashlyticsHelper;
import com.lorvotor.shareplus.logic.SyncFileHelper;
import com.lorvotor.shareplus.logic.sync.SyncSetup;
import com.lorvotor.shareplus.ui.ConfigUpdateManager;
import com.lorvotor.utils.AnalyticsTracker;
import com.lorvotor.utils.AppContextHolder;

import java.util.UUID;

public class SharePlusApplication extends BaseApplication
{
  /**
   * Static, so the guard applies to every caller in the process; it is set before the work, so a
   * failing step is not retried.
   */
  private static boolean initialized = false;

  @Override
  public final void onCreate()
  {
    super.onCreate();

    initialize(getApplicationContext());
  }

  public static void initialize(Context context)
  {
    if (!initialized)
    {
      initialized = true;

      // Crash reporting is set up first so that fixPrngSeed can log its failure event through
      // CrashlyticsHelper.
      initAnalytics(context);

      CookieSyncManager.createInstance(context);

      fixPrngSeed();
      // Must come before AppInitializer.initialize, which reads the context from AppContextHolder.
      AppContextHolder.getInstance().initialize(context);

      createManagers(context);

      AppInitializer.initialize();

      ConfigUpdateManager.getInstance().initialize();

      SyncSetup.setupSync(context);

      // The refresh runs on its own thread, so initialize returns without waiting for it.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          SyncFileHelper.refresh();
        }
      }).start();

      if (LicenseChecker.getInstance().isNotEnterprise())
      {
        initSubscription(context);
      }
    }
  }

  private static void fixPrngSeed()
  {
    try
    {
      PrngFixes.apply();
    }
    catch (SecurityException ex)
    {
      com.crashlytics.android.answers.CustomEvent event = new com.crashlytics.android.answers.CustomEvent("PRNGFixesException");
      // Appending an empty string turns a null message into the text null, so the attribute value
      // is never null.
      event.putCustomAttribute("Message", ex.getMessage() + "");
      event.putCustomAttribute("LocalizedMessage", ex.getLocalizedMessage() + "");
      CrashlyticsHelper.getInstance().logEvent(event);
    }
  }

  private static AnalyticsTracker utilsManager;
  private static ActionReporter accountManager;

  public static AnalyticsTracker getUtilsManager()
  {
    return utilsManager;
  }

  public static ActionReporter getAccountManager()
  {
    return accountManager;
  }

  private static void createManagers(Context context)
  {
    utilsManager = new AnalyticsTracker(context);
    accountManager = new ActionReporter(utilsManager);
  }

  private static void initSubscription(Context context)
  {
    PurchaseQueryCallback callback = new PurchaseQueryCallback()
    {
      @Override
      public void onQueried(Purchase purchase)
      {
        // A purchase in the Purchased state sets the forced-free flag to true; any other state
        // sets it to false.
        LicenseChecker.getInstance().setForcedFree(purchase.getState() == Purchase.PurchaseState.Purchased);
      }
    };

    BillingHelper.initialize(context);
    String productId = "shareplus.subscription.pro.yearly.17_99";
    BillingHelper.getInstance().restorePurchases(productId, callback);
  }

  private static void initAnalytics(Context context)
  {
    String userId = getAnonymousUserId(context);

    CrashlyticsHelper.getInstance().init(context, userId);
  }

  private static String getAnonymousUserId(Context context)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    // The id is created once, saved with apply(), which writes asynchronously, and returned
    // unchanged on later launches. It therefore stays stable across runs until the preferences are
    // cleared.
    String userId = sp.getString("PREF_ANONYMOUS_USER_IDENTIFIER", null);
    if (userId == null)
    {
      userId = UUID.randomUUID().toString();
      sp.edit().putString("PREF_ANONYMOUS_USER_IDENTIFIER", userId).apply();
    }
    return userId;
  }

}
