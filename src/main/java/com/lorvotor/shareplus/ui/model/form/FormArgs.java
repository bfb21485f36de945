/*
 * Immutable bundle of everything needed to build a web form handler: the form type key that
 * FormModel.createForm looks up, the mode, the item URI, the site settings, the observer registry,
 * the completion callback and the Android context. Every field is final and set once in the
 * constructor.
 */
package com.lorvotor.shareplus.ui.model.form;

import android.content.Context;

import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.utils.ObserverRegistry;

public final class FormArgs
{
  private final String formType;
  /**
   * Mode 0 adds an item and mode 1 edits one; FormModel treats only these two values as editable.
   */
  private final int mode;
  private final String itemUri;
  private final SiteSettings item;
  private final ObserverRegistry tracker;
  private final WebFormHandler.FormCallback callback;
  private final Context context;

  public FormArgs(String formType, int mode, String itemUri, SiteSettings item, ObserverRegistry tracker,
                  WebFormHandler.FormCallback callback, Context context)
  {
    this.formType = formType;
    this.mode = mode;
    this.itemUri = itemUri;
    this.item = item;
    this.tracker = tracker;
    this.callback = callback;
    this.context = context;
  }

  public String getFormType()
  {
    return formType;
  }

  public int getMode()
  {
    return mode;
  }

  public String getItemUri()
  {
    return itemUri;
  }

  public SiteSettings getItem()
  {
    return item;
  }

  public ObserverRegistry getTracker()
  {
    return tracker;
  }

  public WebFormHandler.FormCallback getCallback()
  {
    return callback;
  }

  public Context getContext()
  {
    return context;
  }
}
