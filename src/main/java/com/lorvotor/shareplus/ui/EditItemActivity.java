/*
 * Supplies the shared add/edit screen with a TaskEditFragment built from the ListName and ItemID
 * intent extras.
 */
package com.lorvotor.shareplus.ui;

import android.content.Intent;

public class EditItemActivity extends AddEditItemActivity
{
    @Override
    protected final EditItemDetailFragment createFragment()
    {
        final Intent intent = getIntent();
        return TaskEditFragment.newInstance((String)intent.getSerializableExtra("ListName"),
                                            (String)intent.getSerializableExtra("ItemID"));
    }
}
