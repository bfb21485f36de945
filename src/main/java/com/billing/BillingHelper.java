/*
 * Drives Google Play in-app billing for subscriptions through one shared instance. initialize
 * stores the Context. purchaseSubscription and restorePurchases each bind to the Play billing
 * service through bindService and continue in a BindCallback. A purchase launches the buy intent
 * with request code 10001 and leaves the binding open. The hosting activity must then forward its
 * result to onActivityResult, which unbinds, verifies the signed purchase data and notifies
 * PurchaseListeners. restorePurchases pages through owned subscriptions, unbinds and hands a
 * Purchase to its callback. billingService doubles as the bound flag, so a flow that has not
 * disconnected makes the next bind report false.
 */
package com.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public final class BillingHelper
{
    /**
     * Continuation run after a bind attempt. true comes only from onServiceConnected, after
     * billingService is set; false is delivered synchronously when binding cannot start.
     */
    private static interface BindCallback
    {

        public abstract void onConnected(boolean flag);
    }

    /**
     * Named billing response codes, each holding the integer the service returns under
     * RESPONSE_CODE.
     */
    public static enum ResponseCode
    {
        Ok(0),
        UserCanceled(1),
        BillingUnavailable(3),
        ItemUnavailable(4),
        DeveloperError(5),
        Error(6),
        ItemAlreadyOwned(7),
        ItemNotOwned(8);

        /**
         * Linear scan over values(). A code with no constant, such as 2 or 9, maps to Error
         * instead of throwing.
         */
        public static ResponseCode fromCode(int i)
        {
            ResponseCode aresponsecode[] = values();
            int j = aresponsecode.length;
            for (int k = 0; k < j; k++)
            {
                ResponseCode responsecode = aresponsecode[k];
                if (responsecode.code == i)
                    return responsecode;
            }

            return Error;
        }

        private int code;

        private ResponseCode(int i)
        {
            code = i;
        }
    }


    private BillingHelper()
    {
        // A CopyOnWriteArrayList lets notifyPurchased iterate while listeners are added or
        // removed, without ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList<PurchaseListener>();
    }

    /**
     * Must run before any purchase or restore. Until a Context is set, bindService reports false
     * and both flows take their failure paths.
     */
    public static void initialize(Context context1)
    {
        instance.setContext(context1);
    }

    /**
     * The instance is created at class load, so this is never null, though it has no context
     * before initialize.
     */
    public static BillingHelper getInstance()
    {
        return instance;
    }

    private void showError(Activity activity, ErrorType errortype, int i)
    {
        Dialogs.showErrorCode(activity, errortype, i, new Object[0]);
    }

    private void notifyPurchased()
    {
        for (PurchaseListener listener : listeners)
            listener.onPurchased();
    }

    /**
     * Unbinds only while billingService is set, then clears it so the next bindService can
     * proceed. A second call does nothing.
     */
    private void disconnect()
    {
        if (billingService != null)
        {
            context.unbindService(serviceConnection);
            billingService = null;
        }
    }


    private void setContext(Context context1)
    {
        context = context1;
    }

    /**
     * Starts an asynchronous bind and reports the outcome through callback. It reports false at
     * once when context is null, when billingService is still set by a flow that has not
     * disconnected, or when no service answers the bind action.
     */
    private void bindService(final BindCallback callback)
    {
        if (context != null && billingService == null)
        {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // bindService rejects implicit service intents on Android 5.0 and later, so the intent
            // names the Play Store package explicitly.
            intent.setPackage("com.android.vending");
            // Resolving the service first avoids binding when nothing handles the action; an empty
            // or null list reports false.
            List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
            if (list != null && !list.isEmpty())
            {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
                    {
                        // billingService is assigned before the callback runs, so
                        // onConnected(true) can use it right away.
                        billingService = IInAppBillingService.Stub.asInterface(ibinder);
                        callback.onConnected(true);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentname)
                    {
                        Log.w("PlayPurchasingHelper", "InAppBillingService disconnected");
                        // Clearing the reference lets a later bindService start a fresh binding
                        // instead of reporting false.
                        billingService = null;
                    }
                };
                // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not
                // running.
                context.bindService(intent, serviceConnection, 1);
            } else
            {
                callback.onConnected(false);
            }
        } else
        {
            callback.onConnected(false);
        }
    }

    /**
     * Returns the product's position in INAPP_PURCHASE_ITEM_LIST, or -1 when the list is absent or
     * lacks the id. The same index is then used in the parallel data and signature lists.
     */
    private int findPurchaseIndex(Bundle bundle, String s)
    {
        if (bundle.containsKey("INAPP_PURCHASE_ITEM_LIST"))
            return bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(s);
        else
            return -1;
    }

    /**
     * Reads the purchase JSON and signature at index i. It returns null when either list is
     * missing or the signature fails, the parsed Purchase when it verifies, and an Unknow-state
     * Purchase when verified JSON cannot be parsed.
     */
    private Purchase extractPurchase(Bundle bundle, int i)
    {
        if (bundle.containsKey("INAPP_PURCHASE_DATA_LIST") && bundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
        {
            ArrayList<String> arraylist = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String s = arraylist.get(i);
            String s1 = signatures.get(i);
            // Arguments are the Base64 public key, then the purchase JSON, then its signature.
            if (SignatureVerifier.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhDig4IoALTB3OmxaJqbP49U3uoCwwleYMEIOpbp07KEGcWqEys9hEQd/04H6X62YUBZoV2+MriajYWswiBuTyLx7Jpjizs/eSF50wPz4SxO/5drsLhtWyT2g4amOL6bZylchoePnYoKG2rtG/ZT05VEAfBKe+a1bCmam7WOVP0ORnObfC6h3KBryP7XJRyQrYl2hJ7Le+vIAhZ2OA8iA04FNOEqtUhkq+cFVXdvSaKkMjMK5FTAvImQ+kcxxjl7pH4TeyaTVzD86Lza+8KLen2knrkY/yUekB2+zRncY3HiYfOZAiT/2FiYTCGykWZg3P1sxC9jRo9cqS4ByLR84BQIDAQAB", s, s1))
            {
                try
                {
                    return Purchase.PurchaseWrapper.parsePurchase(s).getPurchase();
                }
                catch (JSONException jsonexception)
                {
                    ExceptionLogger.logError("PlayPurchasingHelper", jsonexception);
                    return Purchase.PurchaseWrapper.fromState(Purchase.PurchaseState.Unknow).getPurchase();
                }
            }
        }
        return null;
    }

    /**
     * Used on the getBuyIntent reply bundle.
     */
    private ResponseCode getResponseCode(Bundle bundle)
    {
        return toResponseCode(bundle.get("RESPONSE_CODE"));
    }

    /**
     * Reads RESPONSE_CODE from the extras of the purchase activity's result Intent.
     */
    private ResponseCode getResponseCode(Intent intent)
    {
        return toResponseCode(intent.getExtras().get("RESPONSE_CODE"));
    }

    /**
     * The code may arrive boxed as Integer or Long, and a Long is narrowed by cast: 7L becomes 7
     * and maps to ItemAlreadyOwned. Any other type throws. A missing key yields null, whose
     * getClass call throws NullPointerException.
     */
    private ResponseCode toResponseCode(Object obj)
    {
        int i;
        if (obj instanceof Integer)
            i = ((Integer)obj).intValue();
        else
        if (obj instanceof Long)
            i = (int)((Long)obj).longValue();
        else
            throw new RuntimeException((new StringBuilder("Unexpected type for response code: ")).append(obj.getClass().getName()).toString());
        return ResponseCode.fromCode(i);
    }

    public void addListener(PurchaseListener purchaselistener)
    {
        listeners.add(purchaselistener);
    }

    /**
     * The hosting activity must call this from its own onActivityResult. Only request code 10001,
     * the one purchaseSubscription launches with, is handled; other codes are ignored.
     */
    public void onActivityResult(Activity activity, int i, int j, Intent intent)
    {
        if (i == 10001)
        {
            // Releases the binding purchaseSubscription left open, whatever the outcome below.
            disconnect();
            // -1 is Activity.RESULT_OK. Any other result code is only logged and shows no dialog.
            if (j == -1)
            {
                ResponseCode responsecode = getResponseCode(intent);
                if (responsecode.equals(ResponseCode.Ok))
                {
                    String s = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                    String s1 = intent.getStringExtra("INAPP_PURCHASE_DATA");
                    // The signed JSON from INAPP_PURCHASE_DATA is verified before it is parsed. A
                    // failed check falls through to the error dialog.
                    if (SignatureVerifier.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhDig4IoALTB3OmxaJqbP49U3uoCwwleYMEIOpbp07KEGcWqEys9hEQd/04H6X62YUBZoV2+MriajYWswiBuTyLx7Jpjizs/eSF50wPz4SxO/5drsLhtWyT2g4amOL6bZylchoePnYoKG2rtG/ZT05VEAfBKe+a1bCmam7WOVP0ORnObfC6h3KBryP7XJRyQrYl2hJ7Le+vIAhZ2OA8iA04FNOEqtUhkq+cFVXdvSaKkMjMK5FTAvImQ+kcxxjl7pH4TeyaTVzD86Lza+8KLen2knrkY/yUekB2+zRncY3HiYfOZAiT/2FiYTCGykWZg3P1sxC9jRo9cqS4ByLR84BQIDAQAB", s1, s))
                        try
                        {
                            // Only state Purchased notifies listeners and returns. Another state
                            // or a JSONException leads to the error dialog below.
                            if (Purchase.PurchaseWrapper.parsePurchase(s1).getPurchase().getState() == Purchase.PurchaseState.Purchased)
                            {
                                Log.i("PlayPurchasingHelper", "App purchased");
                                notifyPurchased();
                                return;
                            }
                        }
                        catch (JSONException jsonexception)
                        {
                            ExceptionLogger.logError("PlayPurchasingHelper", jsonexception);
                        }
                } else
                {
                    Log.e("PlayPurchasingHelper", (new StringBuilder("Response code is ")).append(responsecode.name()).toString());
                }
                // Reached for a non-Ok response code, a failed signature, unparseable data or a
                // non-Purchased state.
                showError(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.subscription_error);
                return;
            }
            Log.e("PlayPurchasingHelper", (new StringBuilder("Result code is ")).append(j).toString());
        }
    }

    /**
     * Binds, asks for a buy intent and launches it. On success the binding stays open until
     * onActivityResult handles request 10001. Each failure path disconnects and shows an error
     * dialog.
     */
    public void purchaseSubscription(final Activity activity, final String productId)
    {
        bindService(new BindCallback() {

            @Override
            public void onConnected(boolean flag)
            {
                if (!flag)
                {
                    // When the false came from a binding that was still held, this unbinds it, so
                    // a later attempt can bind again.
                    disconnect();
                    Log.e("PlayPurchasingHelper", "Google Play service is unavailable");
                    showError(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.google_service_unavailable_error);
                } else
                {
                    String packageName = activity.getApplicationContext().getPackageName();
                    Bundle bundle;
                    try
                    {
                        // Billing API version 3, item type "subs" and no developer payload.
                        bundle = billingService.getBuyIntent(3, packageName, productId, "subs", null);
                    }
                    catch (RemoteException remoteexception)
                    {
                        disconnect();
                        ExceptionLogger.logError("PlayPurchasingHelper", remoteexception);
                        showError(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.subscription_error);
                        return;
                    }
                    ResponseCode responsecode = getResponseCode(bundle);
                    if (responsecode.equals(ResponseCode.Ok))
                    {
                        // BUY_INTENT holds the PendingIntent that opens the Play purchase screen.
                        PendingIntent pendingintent = (PendingIntent)bundle.getParcelable("BUY_INTENT");
                        try
                        {
                            // The empty fill-in Intent and zero flags launch the PendingIntent as
                            // is. Returning here skips disconnect, so the binding waits for the
                            // result.
                            activity.startIntentSenderForResult(pendingintent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
                            return;
                        }
                        catch (IntentSender.SendIntentException sendintentexception)
                        {
                            disconnect();
                            ExceptionLogger.logError("PlayPurchasingHelper", sendintentexception);
                        }
                        showError(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.subscription_error);
                        return;
                    } else
                    {
                        disconnect();
                        Log.e("PlayPurchasingHelper", (new StringBuilder("Response code is ")).append(responsecode.name()).toString());
                        showError(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.subscription_error);
                        return;
                    }
                }
            }
        });
    }

    public void removeListener(PurchaseListener purchaselistener)
    {
        listeners.remove(purchaselistener);
    }

    /**
     * Looks up the signed subscription for productId and answers through callback. It gives Unknow
     * when binding fails or a service call throws, the verified Purchase when the product is
     * found, and Unpurchased when no page lists it or its signature fails.
     */
    public void restorePurchases(final String productId, final PurchaseQueryCallback callback)
    {
        bindService(new BindCallback() {

            @Override
            public void onConnected(boolean flag)
            {
                // A null token makes the first getPurchases call return the first page.
                String continuationToken = null;
                if (!flag)
                {
                    Log.e("PlayPurchasingHelper", "Google Play service is unavailable");
                    callback.onQueried(Purchase.PurchaseWrapper.fromState(Purchase.PurchaseState.Unknow).getPurchase());
                } else
                {
                    // Takes the package name from the stored context, whereas purchaseSubscription
                    // takes it from the activity.
                    String s = context.getPackageName();
                    Purchase purchase = null;
                    boolean hasMore = false;
                    // Page through the owned subscriptions until the product is found or no continuation token is left
                    do
                    {
                        // Reset on each pass, so a page with no usable token ends the loop.
                        hasMore = false;
                        Bundle bundle;
                        try
                        {
                            bundle = billingService.getPurchases(3, s, "subs", continuationToken);
                        }
                        catch (RemoteException remoteexception)
                        {
                            ExceptionLogger.logError("PlayPurchasingHelper", remoteexception);
                            callback.onQueried(Purchase.PurchaseWrapper.fromState(Purchase.PurchaseState.Unknow).getPurchase());
                            return;
                        }
                        int index = findPurchaseIndex(bundle, productId);
                        // For example, page one lacks the product and carries token t1, so the
                        // next call passes t1. If page two lists the product at index 2, entry 2
                        // of the data and signature lists is read and the loop stops.
                        if (index > -1)
                        {
                            purchase = extractPurchase(bundle, index);
                            hasMore = false;
                        } else
                        if (bundle.containsKey("INAPP_CONTINUATION_TOKEN"))
                        {
                            continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                            // A null or empty token ends paging, as does a page without the key.
                            hasMore = !TextUtils.isEmpty(continuationToken);
                        }
                    } while (hasMore);

                    // Unbinds before reporting, so a following purchase or restore can bind again.
                    disconnect();
                    // null covers both a product never found and one whose signature failed; both
                    // are reported as Unpurchased.
                    if (purchase == null)
                        purchase = Purchase.PurchaseWrapper.fromState(Purchase.PurchaseState.Unpurchased).getPurchase();
                    callback.onQueried(purchase);
                }
            }
        });
    }

    /**
     * Created eagerly at class load and shared by every caller of getInstance.
     */
    private static BillingHelper instance = new BillingHelper();
    /**
     * Non-null only while bound; bindService will not start a new bind while it is set.
     */
    private IInAppBillingService billingService;
    private Context context;
    private List<PurchaseListener> listeners;
    /**
     * Kept so disconnect unbinds the same connection that bindService registered.
     */
    private ServiceConnection serviceConnection;

}
