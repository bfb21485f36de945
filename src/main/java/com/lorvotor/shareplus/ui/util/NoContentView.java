/*
 * Empty-state view: a vertically centered column with the content background, holding an
 * icon-topped button and a message. Their text, icon and clickability come from XML attributes or
 * later setContent calls.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

public final class NoContentView extends LinearLayout {
	private Button button;
	private TextView messageText;

	public NoContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.content_background_color));
		setGravity(Gravity.CENTER);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.no_content_view, this, true);

		// The inflated layout must put the button first and the message second, because both are
		// taken by child index.
		button = (Button)getChildAt(0);
		messageText = (TextView)getChildAt(1);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NoContentView, 0, 0);
		String message = attributes.getString(2);
		String text = attributes.getString(0);
		// An unset icon resolves to 0, which clears the top drawable.
		int iconRes = attributes.getResourceId(1, 0);
		boolean enabled = attributes.getBoolean(3, true);
		setContent(text, message, iconRes, enabled);

		attributes.recycle();
	}

	public void setContent(String text, String message, int iconRes, boolean enableButton) {
		messageText.setText(message);

		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		// A disabled button stays visible but is not clickable, and it uses the main text color
		// instead of the accent color.
		button.setClickable(enableButton);
		if (enableButton) {
			button.setTextColor(getResources().getColor(R.color.text_accent_color));
		} else {
			button.setTextColor(getResources().getColor(R.color.main_text_color));
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Click listeners attach to the button, not to the whole view.
		button.setOnClickListener(listener);
	}
}
