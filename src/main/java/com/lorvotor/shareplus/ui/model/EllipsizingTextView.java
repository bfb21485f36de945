/*
 * Text view that keeps the full text and shortens what it shows. On the next draw after the text
 * or line limit changes, it replaces the shown text with a version cut to fit the limit, followed
 * by "...". The shortened text is set under a flag, so the view's own text change does not
 * overwrite the kept original. Listeners are told only when the truncated state flips.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text view that cuts its text to the maximum line count and appends "...".
 */
public class EllipsizingTextView extends TextView {

  private final List<OnEllipsizeListener> listeners = new ArrayList<OnEllipsizeListener>();
  private boolean ellipsized;
  private boolean needsEllipsize;
  /**
   * -1 means no limit. getMaxLines returns this value instead of the platform's.
   */
  private int maxLines = -1;
  private String originalText;
  /**
   * The spacing values are kept so measuring layouts use the same spacing as the view.
   */
  private float lineSpacingMultiplier = 1.0f;
  private float lineSpacingExtra = 0.0f;
  /**
   * Set while ellipsize writes the shortened text, so onTextChanged treats that change as
   * internal.
   */
  private boolean ignoreTextChange;

  public EllipsizingTextView(Context context) {
    super(context);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public final void setMaxLines(int maxlines) {
    super.setMaxLines(maxlines);
    maxLines = maxlines;
    needsEllipsize = true;
  }
  
  @Override public final int getMaxLines() {
	  return maxLines;
  }

  
  @Override public final void setLineSpacing(float add, float mult) {
    this.lineSpacingMultiplier = mult;
    this.lineSpacingExtra = add;
    super.setLineSpacing(add, mult);
  }

  @Override protected final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    if (!ignoreTextChange) {
      originalText = text.toString();
      needsEllipsize = true;
    }
  }

  @Override protected final void onDraw(Canvas canvas) {
    if (needsEllipsize) {
      // Turns off the built-in ellipsizing so it does not act on the text trimmed here.
      super.setEllipsize(null);
      ellipsize();
    }
    super.onDraw(canvas);
  }

  private void ellipsize() {
    String tempText = originalText;
    // With no limit, the original text is shown again unchanged, which undoes any earlier cut.
    int maxLines = getMaxLines();
    boolean ellipsized = false;
    if (maxLines != -1) {
      Layout layout = buildLayout(tempText);

      if (layout.getLineCount() > maxLines) {
        tempText = originalText.substring(0, layout.getLineEnd(maxLines)).trim();

        // Drops the last word, or the last character when no space remains, until the text plus
        // "..." fits. For example, "one two three" becomes "one two", then "one".
        while (buildLayout(tempText + "...").getLineCount() > maxLines) {
          int lastSpace = tempText.lastIndexOf(' ');
          if (lastSpace == -1) {
            tempText = tempText.substring(0, tempText.length() - 1);
          } else {
            tempText = tempText.substring(0, lastSpace);
          }
        }
        tempText += "...";

        ellipsized = true;
      }
    }
    if (!tempText.equals(getText())) {
      ignoreTextChange = true;
      try {
        setText(tempText);
      } finally {
        ignoreTextChange = false;
      }
    }
    needsEllipsize = false;

    // Listeners fire only when the truncated state differs from the one recorded at the last
    // ellipsize.
    if (ellipsized != this.ellipsized) {
      this.ellipsized = ellipsized;
      for (OnEllipsizeListener listener : listeners) listener.onEllipsizeChanged(ellipsized);
    }
  }

  private Layout buildLayout(String text) {
    // Wraps at the current width minus horizontal padding, using the view's paint and line spacing
    // and no extra font padding.
    return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                            lineSpacingMultiplier, lineSpacingExtra, false);
  }

  public interface OnEllipsizeListener {
    void onEllipsizeChanged(boolean ellipsized);
  }
}
