/*
 * Receives the outcome of a subscription lookup as a Purchase.
 */
package com.billing;

public interface PurchaseQueryCallback
{

    public abstract void onQueried(Purchase purchase);
}
