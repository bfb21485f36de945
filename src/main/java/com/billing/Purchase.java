/*
 * Holds one subscription purchase parsed from Play billing JSON, or a placeholder that carries
 * only a state. Instances come only from PurchaseWrapper's two factories, which can reach the
 * private constructor and setters. Callers elsewhere read only the state, through getState.
 */
package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
    public static class PurchaseWrapper
    {

        /**
         * Builds a placeholder where every field except state stays null. BillingHelper uses it
         * for Unknow and Unpurchased outcomes.
         */
        public static PurchaseWrapper fromState(PurchaseState purchasestate)
        {
            Purchase purchase = new Purchase();
            purchase.state = purchasestate;
            PurchaseWrapper purchasewrapper = new PurchaseWrapper();
            purchasewrapper.purchase = purchase;
            return purchasewrapper;
        }

        /**
         * Each key is optional: an absent key leaves its field null, and without purchaseState the
         * state stays null rather than Unknow. Malformed JSON, or a purchaseState that cannot be
         * read as an int, throws JSONException.
         */
        public static PurchaseWrapper parsePurchase(String s)
            throws JSONException
        {
            Purchase purchase = new Purchase();
            JSONObject json = new JSONObject(s);
            if (json.has("orderId"))
                purchase.setOrderId(json.getString("orderId"));
            if (json.has("packageName"))
                purchase.setPackageName(json.getString("packageName"));
            if (json.has("productId"))
                purchase.setProductId(json.getString("productId"));
            if (json.has("purchaseTime"))
                purchase.setPurchaseTime(json.getString("purchaseTime"));
            if (json.has("developerPayload"))
                purchase.setDeveloperPayload(json.getString("developerPayload"));
            if (json.has("purchaseToken"))
                purchase.setPurchaseToken(json.getString("purchaseToken"));
            if (json.has("purchaseState"))
                purchase.setState(PurchaseState.fromValue(json.getInt("purchaseState")));
            PurchaseWrapper purchasewrapper = new PurchaseWrapper();
            purchasewrapper.purchase = purchase;
            return purchasewrapper;
        }

        public final Purchase getPurchase()
        {
            return purchase;
        }

        private Purchase purchase;

        public PurchaseWrapper()
        {
        }
    }

    /**
     * Unknow and Unpurchased are negative, so JSON purchaseState values 0 to 2 never select them.
     * fromValue still returns Unknow for any unmatched number, such as 3.
     */
    public static enum PurchaseState
    {
        Unknow(-2),
        Unpurchased(-1),
        Purchased(0),
        Canceled(1),
        Refunded(2);

        public static PurchaseState fromValue(int i)
        {
            PurchaseState apurchasestate[] = values();
            int j = apurchasestate.length;
            for (int k = 0; k < j; k++)
            {
                PurchaseState purchasestate = apurchasestate[k];
                if (purchasestate.value == i)
                    return purchasestate;
            }

            return Unknow;
        }

        private int value;

        private PurchaseState(int i)
        {
            value = i;
        }
    }


    /**
     * Private, so only the nested factories can create instances.
     */
    private Purchase()
    {
    }

    private void setDeveloperPayload(String s)
    {
        developerPayload = s;
    }

    private void setOrderId(String s)
    {
        orderId = s;
    }

    private void setPackageName(String s)
    {
        packageName = s;
    }

    private void setProductId(String s)
    {
        productId = s;
    }

    private void setPurchaseTime(String s)
    {
        purchaseTime = s;
    }

    private void setPurchaseToken(String s)
    {
        purchaseToken = s;
    }

    public PurchaseState getState()
    {
        return state;
    }

    private void setState(PurchaseState purchasestate)
    {
        state = purchasestate;
    }

    private String orderId;
    private String packageName;
    private String productId;
    private String purchaseTime;
    private String developerPayload;
    private String purchaseToken;
    private PurchaseState state;
}
