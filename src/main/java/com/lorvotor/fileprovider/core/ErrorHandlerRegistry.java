/*
 * Maps exception classes to the SmbInputValidator objects that supply dialog icon, title and
 * button options, in one static instance.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPException;

import java.util.HashMap;
import java.util.Map;

public final class ErrorHandlerRegistry {
  private static ErrorHandlerRegistry INSTANCE = new ErrorHandlerRegistry();

  public static ErrorHandlerRegistry getInstance() {
    return INSTANCE;
  }


  private Map<Class, SmbInputValidator> handlers = new HashMap<Class, SmbInputValidator>();

  private ErrorHandlerRegistry() {}


  public void register(Class exceptionType, SmbInputValidator handler) {
    // Registering a class again replaces its earlier handler.
    this.handlers.put(exceptionType, handler);
  }


  public SmbInputValidator findHandler(FPException e) {
    Class type = e.getClass();

    // Walks up the superclass chain until it finds a registered class or reaches FPException. If
    // only FPException is registered, every error gets that handler. If FPException is not
    // registered either, the result is null.
    while (type != FPException.class && !handlers.containsKey(type)) {
      type = type.getSuperclass();
    }

    return handlers.get(type);
  }
}
