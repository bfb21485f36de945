/*
 * Notified after a purchase result verifies with state Purchased.
 */
package com.billing;

public interface PurchaseListener
{

    public abstract void onPurchased();
}
