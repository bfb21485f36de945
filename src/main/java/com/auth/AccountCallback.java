/*
 * Receives the account name picked by the account chooser, or null.
 */
package com.auth;

public interface AccountCallback
{

    public abstract void onAccountSelected(String s);
}
