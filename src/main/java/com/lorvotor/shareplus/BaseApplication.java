/*
 * Empty Application subclass that SharePlusApplication extends; it adds no behaviour.
 */
package com.lorvotor.shareplus;

import android.app.Application;

public class BaseApplication extends Application
{

}
