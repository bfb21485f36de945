/*
 * Shows a property title and its rich-text body as a table row, with the body rendered in a
 * WebView set up through the service cache for the property's site. Rows are made by
 * shallow-copying this cell. Each copy must run initView on its own freshly inflated row before
 * bind, because initView replaces the ViewStub and sets up the WebView.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.model.PropertyModel;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;
import com.lorvotor.utils.Constants;

public final class RichTextPropertyCell implements RowItem<Object> {
    private TextView propertyValueView;
    private WebView richTextView;
    private SiteSettings property;
    private ProgressBar downloadProgress;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // All three copy methods return copyTyped, which is a field-by-field Object.clone copy
        // sharing the same property.
        return copyTyped();
    }

    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return copyTyped();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return copyTyped();
    }

    public RichTextPropertyCell(SiteSettings property) {
        this.property = property;
    }

    @Override
    public void initView(View view) {
        propertyValueView = (TextView) view.findViewById(R.id.item_detail_property);
        // A ViewStub can be inflated only once, so initView expects a new row view each time.
        ViewStub cellStub = (ViewStub) view.findViewById(R.id.cell_stub);
        cellStub.setLayoutResource(R.layout.item_detail_property_richtext);
        cellStub.inflate();
        richTextView = (WebView) view.findViewById(R.id.web_view);
        richTextView.setHorizontalScrollBarEnabled(true);
        downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);

        // The client receives the progress bar to report page loading for this row.
        ExternalLinkWebViewClient webViewClient = new ExternalLinkWebViewClient(downloadProgress, richTextView.getContext());
        richTextView.setWebViewClient(webViewClient);

        // An authenticator is created for the property's site settings and attached to this
        // WebView together with its client.
        ServiceLocator.getSvcCache().createAuthenticator(property).attachWebView(property, richTextView, webViewClient);
    }

    @Override
    public void bind(Object data) {
        PropertyModel model = (PropertyModel) data;
        propertyValueView.setText(model.getTitle());
        String bodyHtml = model.getBodyHtml();
        // Zero margin and padding keep the rendered body flush with the cell; bodyHtml is inserted
        // as given.
        String html = "<html><body style='margin:0; padding:0'>" + bodyHtml + "</body></html>";
        // Using the site URL as the base lets relative links and image sources in the body resolve
        // against the site.
        richTextView.loadDataWithBaseURL(property.getSiteUrl(), html, "text/html", Constants.DEFAULT_CHARSET, null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_detail_properties;
    }

    public RichTextPropertyCell copyTyped() throws CloneNotSupportedException {
        // The copy shares the property reference; its view fields are replaced when initView runs
        // on the new row.
        return (RichTextPropertyCell) super.clone();
    }
}
