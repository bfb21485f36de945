package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

/**
 * Hides the top search icon when the view is shorter than the icon.
 */
public class SearchHintView extends LinearLayout {
	private ViewTreeObserver.OnPreDrawListener preDrawListener;
	private int iconHeight;
	private int measuredHeight;
	private TextView hintView;

	public SearchHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.search_hint, this, true);
		hintView = (TextView)getChildAt(0);

		iconHeight = getResources().getDrawable(R.drawable.ic_search_large).getIntrinsicHeight();
		// Runs once after a measure that changed the height and then removes itself. The icon is dropped when its
		// intrinsic height exceeds the view's measured height.
		preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (iconHeight > measuredHeight) {
					hintView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					hintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_search_large, 0, 0);
				}

				hintView.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		};
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The listener is registered again when the height changes, so a later resize re-checks the
		// fit (setting the icon lays the view out again, which must not set it again).
		if (getMeasuredHeight() != measuredHeight) {
			measuredHeight = getMeasuredHeight();
			hintView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
	}
}
