/*
 * Reports whether the user completed an auth recovery step.
 */
package com.auth;

public interface RecoveryCallback
{

    public abstract void onRecoveryResult(boolean flag);
}
