/*
 * Implements ItemTaskFactory by choosing the TaskFactory registered for the source and letting it
 * build the task's Runnable. Handlers are registered by prefix into one registry that createTask
 * reads.
 */
package com.lorvotor.fileprovider.core;

import android.content.Context;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.ItemTaskFactory;
import com.lorvotor.fileprovider.callbacks.TaskFactory;

public final class ItemActionRouter implements ItemTaskFactory {
  private ProviderRegistry<TaskFactory> handlers = new MapProviderRegistry<TaskFactory>();


  @Override
  public Runnable createTask(Context context, String source, CancelableProgress progress)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPProviderNotFoundException,
      FPSourceNotFoundException {
    // The task is only created here; nothing runs. The caller decides when and on which thread to
    // run the Runnable, and the same progress object is handed to the handler.
    TaskFactory handler = handlers.getProviderForSource(source);
    return handler.createTask(context, source, progress);
  }


  public void registerHandler(String prefix, TaskFactory handler) {
    handlers.register(prefix, handler);
  }
}
