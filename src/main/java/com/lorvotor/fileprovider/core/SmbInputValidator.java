package com.lorvotor.fileprovider.core;

/**
 * How one type of FP error is shown: its title, the small icon used in dialogs, the large icon
 * used in error views, whether "Get support" is offered and whether a retry is offered.
 * ErrorHandlerRegistry keeps one per exception type.
 */
public final class SmbInputValidator {
  private final int titleResId;
  private final int iconResId;
  private final int errorIconResId;
  private final boolean supportOption;
  private final boolean retryable;


  public SmbInputValidator(int titleResId, int iconResId, int errorIconResId, boolean supportOption,
      boolean retryable) {
    this.titleResId = titleResId;
    this.iconResId = iconResId;
    this.errorIconResId = errorIconResId;
    this.supportOption = supportOption;
    this.retryable = retryable;
  }


  public int getTitleResId() {
    return titleResId;
  }


  public int getIconResId() {
    return iconResId;
  }


  public int getErrorIconRes() {
    return errorIconResId;
  }


  public boolean hasSupportOption() {
    return supportOption;
  }


  public boolean isRetryable() {
    return retryable;
  }
}
