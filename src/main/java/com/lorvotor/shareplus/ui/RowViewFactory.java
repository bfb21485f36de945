package com.lorvotor.shareplus.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides methods for initializing the list rows
 */
public final class RowViewFactory {

    /**
     * Inflates a view that can be used to display a section header
     * @param inflater the inflater
     * @param position item index
     * @param view to reuse
     * @param parent the parent
     * @return the header view
     */
    public static View obtainView(LayoutInflater inflater, int position, View view, ViewGroup parent) {
        // A TitleRow is created only for a new view; a reused view must already carry a TitleRow
        // tag, which the variants below cast.
        if (view == null) {
            TitleRow row = new TitleRow();
            // Not attached to the parent here, but the parent's layout params still apply.
            view = inflater.inflate(row.getLayoutId(), parent, false);
            view.setTag(row);
            row.initView(view);
        }
        return view;

    }

    /**
     * Inflates a view that can be used to display a section header, initialized with the provided title resource
     * @param inflater the inflater
     * @param position item index
     * @param view to reuse
     * @param parent the parent
     * @param titleId the title resource
     * @return the header view
     */
    public static View obtainViewWithId(LayoutInflater inflater, int position, View view, ViewGroup parent, int titleId){
        // The title is set on every call because a reused view still shows its previous title.
        View header = obtainView(inflater, position, view, parent);
        ((TitleRow)header.getTag()).setTitle(Integer.valueOf(titleId));
        return header;
    }

    /**
     * Inflates a view that can be used to display a section header, initialized with the provided title text
     * @param inflater the inflater
     * @param position item index
     * @param view to reuse
     * @param parent the parent
     * @param titleText the title text
     * @return the header view
     */
    public static View obtainViewWithText(LayoutInflater inflater, int position, View view, ViewGroup parent, String titleText){
        View header = obtainView(inflater, position, view, parent);
        ((TitleRow)header.getTag()).setTitle(titleText);
        return header;
    }

}
