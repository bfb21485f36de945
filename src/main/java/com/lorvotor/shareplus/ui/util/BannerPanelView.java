/*
 * An abstract LinearLayout that inflates banner_panel into itself and fills its title, description
 * and button from XML attributes. Once setupBannerAction has been called, a click on the button
 * runs the subclass's command.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandContext;

public abstract class BannerPanelView extends LinearLayout {

    protected TextView titleView;
    protected TextView descriptionView;
    protected Button actionButton;

    public BannerPanelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, attributeSet);
    }

    private void initViews(final Context context, AttributeSet attrs)  {
        LayoutInflater.from(context).inflate(R.layout.banner_panel, this, true);

        titleView = (TextView) findViewById(R.id.banner_title);
        descriptionView = (TextView) findViewById(R.id.banner_description);
        actionButton = (Button) findViewById(R.id.banner_button);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BannerPanelView, 0, 0);
        // Indices 0, 1 and 2 of the BannerPanelView styleable map to the title, description and
        // button text in that order; a missing attribute yields null text.
        bindText(array.getString(0), array.getString(1), array.getString(2));
        array.recycle();
    }

    private void bindText(final String title, final String description, final String buttonText) {
        titleView.setText(title);
        descriptionView.setText(description);
        actionButton.setText(buttonText);
    }

    public final void setupBannerAction(final CommandContext host) {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is fetched on every click rather than once, so a subclass may return
                // a different command over time. This class sets no listener until
                // setupBannerAction runs.
                getButtonActionCommand().execute2(host);
            }
        };

        actionButton.setOnClickListener(onClickListener);
    }

    protected abstract Command getButtonActionCommand();
}
