/*
 * Lays out one row with a document name followed by a version number on the same baseline.
 * onMeasure measures the version view first at its natural size, then measures the name. If the
 * name plus the version and all margins exceed the available width, onMeasure measures the name
 * again at exactly the width left over. The sizes, baselines and margins are cached in fields that
 * onLayout reads, so onLayout depends on the onMeasure that came before it. requestLayout marks
 * the child order stale, and the next onMeasure rebuilds it.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

public class CellItemLayout  extends LinearLayout
{
    public CellItemLayout(Context context)
    {
        super(context);
    }

    public CellItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CellItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Children are reordered so the version view sits at index 0 and the name at index 1. The
     * array is reallocated whenever the child count changes.
     */
    private View[] childViews = new View[0];

    /**
     * The version and name fields below are written by onMeasure and read by onLayout.
     */
    private int versionBaseline;
    private int versionHeight;
    private int versionWidth;
    private int versionRightMargin;
    private int versionLeftMargin;

    private int docNameBaseline;
    private int docNameHeight;
    private int docNameWidth;
    private int docNameLeftMargin;
    private int docNameRightMargin;

    /**
     * Set by requestLayout and cleared by onMeasure just before collectChildViews runs.
     */
    private boolean layoutDirty;

    // The version number view goes first and the document name second, so the
    // version is measured before the name's available width is computed.
    private void collectChildViews()
    {
        final int childCount = getChildCount();
        if (childViews.length != childCount)
            childViews = new View[childCount];
        for (int i = 0; i < childCount; i++)
        {
            View view = getChildAt(i);
            if (view.getId() == R.id.versionNumber)
                childViews[0] = view;
            else if (view.getId() == R.id.docItemName)
                childViews[1] = view;
            else
                childViews[i] = view;
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (layoutDirty)
        {
            layoutDirty = false;
            collectChildViews();
        }
        int maxHeight = 0;
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        versionWidth = 0;
        versionHeight = 0;
        for (View view : childViews)
        {
            if (view.getId() == R.id.versionNumber && view.getVisibility() != GONE)
            {
                final TextView textView = (TextView) view;
                LayoutParams lp = (LayoutParams)textView.getLayoutParams();
                // A spec of 0 means UNSPECIFIED with size 0, so the view reports its natural,
                // unconstrained size.
                textView.measure(0, 0);
                versionHeight = textView.getMeasuredHeight();
                versionBaseline = textView.getBaseline();
                versionWidth = textView.getMeasuredWidth();
                versionRightMargin = lp.rightMargin;
                versionLeftMargin = lp.leftMargin;
            }
            else if (view.getId() == R.id.docItemName && view.getVisibility() != GONE)
            {
                final TextView textView = (TextView) view;
                textView.measure(0, 0);
                docNameHeight = textView.getMeasuredHeight();
                docNameBaseline = textView.getBaseline();
                LayoutParams lp = (LayoutParams)textView.getLayoutParams();

                docNameLeftMargin = lp.leftMargin;
                docNameRightMargin = lp.rightMargin;
                maxHeight = Math.max(versionHeight, docNameHeight);
                // Horizontal space the version number needs, including both of its margins.
                int margins = versionWidth + versionRightMargin + versionLeftMargin;
                docNameWidth = textView.getMeasuredWidth();

                // Shrink the name so that the version number still fits beside it
                if (docNameWidth > (measuredWidth - margins - docNameLeftMargin - docNameRightMargin))
                {
                    // Example: a spec width of 300 with right padding 10 gives 290. A 40-pixel
                    // version with margins of 4 and 4 takes 48, and name margins of 8 and 8 take
                    // 16. A 300-pixel name is therefore cut to 290 - 48 - 16 = 226 and measured
                    // again at exactly that width and its own height.
                    docNameWidth = (measuredWidth - margins - docNameLeftMargin - docNameRightMargin);
                    view.measure(MeasureSpec.makeMeasureSpec(docNameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(docNameHeight, MeasureSpec.EXACTLY));
                }
            }
        }
        setMeasuredDimension(widthMeasureSpec, maxHeight);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (View view : childViews)
        {
            if (view.getId() == R.id.docItemName)
            {
                // The name spans the full row height from the top, starting at its left margin.
                view.layout(docNameLeftMargin, 0, docNameLeftMargin + docNameWidth, b - t);
            }
            if (view.getId() == R.id.versionNumber)
            {
                // Placed right after the name, aligned on the name's baseline
                int left = docNameLeftMargin  + docNameRightMargin + versionLeftMargin + docNameWidth;
                // Offsetting by the baseline difference lines the two texts up. For example, a
                // name baseline of 30 and a version baseline of 20 put the version's top at 10.
                view.layout(left, docNameBaseline - versionBaseline, left + versionWidth, b - t);
            }
        }
    }

    @Override
    public final void requestLayout()
    {
        super.requestLayout();
        // Adding or removing children goes through requestLayout, so this flag makes the next
        // measure pass pick up the new child order.
        layoutDirty = true;
    }
}
