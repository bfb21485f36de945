/*
 * Turns a Drive file that cannot be downloaded into a Runnable bound to the given Context.
 */
package com.lorvotor.fileprovider.core.drive;

import android.content.Context;

import com.google.api.services.drive.model.File;
import com.lorvotor.fileprovider.api.FPGenericException;

public interface ItemActionFactory {
	Runnable createAction(File f, Context context) throws FPGenericException;
}
