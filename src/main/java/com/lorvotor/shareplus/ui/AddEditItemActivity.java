/*
 * Shows a single item editing fragment under a transparent action bar whose only content is a
 * custom options view. On a fresh start the subclass supplies the fragment through createFragment,
 * and it is added to the container. The fragment is saved into the state bundle under a fixed key,
 * so a recreated activity fetches the same instance instead of making a new one. Back presses go
 * through the fragment, which can block leaving.
 */
package com.lorvotor.shareplus.ui;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;

import com.lorvotor.shareplus.R;
import com.lorvotor.ui.BaseActivity;

/**
 * Activity used to hold an add/edit item fragment and the header options menu.
 */
public abstract class AddEditItemActivity extends BaseActivity {

    /**
     * The shown fragment, assigned in initialize on both the fresh and the restored path, then
     * used by state saving and back handling.
     */
    private EditItemDetailFragment addEditFragment;

    protected AddEditItemActivity() {
    }

    @Override
    public final void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        final FragmentManager fm = getFragmentManager();
        // This key must match the one read back in initialize.
        fm.putFragment( outState, "AddEditItemFragment", addEditFragment );
    }

    @Override
    protected final void initialize( final Bundle savedInstanceState ) {
        applyWindowOverlay();
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled( false );
        actionBar.setDisplayShowCustomEnabled( true );
        actionBar.setDisplayShowTitleEnabled( false );
        actionBar.setCustomView( getLayoutInflater().inflate( R.layout.edit_item_options_menu, null ) );
        // setDisplayOptions replaces all display flags at once, so after this only the custom view
        // is shown.
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.ab_transparent_editmode ) );

        // The content view must be set before the transaction below so that R.id.container exists.
        setContentView( R.layout.activity_edit_item );
        // A null bundle means a first start; otherwise the framework has already restored the
        // fragment, and adding another would show two.
        if( savedInstanceState == null ) {
            addEditFragment = createFragment();
            final FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add( R.id.container, addEditFragment ).commit();
        }
        else {
            final FragmentManager fm = getFragmentManager();
            addEditFragment = ( EditItemDetailFragment ) fm.getFragment( savedInstanceState, "AddEditItemFragment" );
        }
    }

    @Override
    public final void onBackPressed() {
        // The activity is left only when confirmExit returns true; otherwise the press is
        // swallowed.
        if( addEditFragment.confirmExit() ) {
            super.onBackPressed();
        }
    }

    /**
     * Called when the fragment must be initialized.
     *
     * @return <code>EditItemDetailFragment</code> instance to be shown.
     */
    protected abstract EditItemDetailFragment createFragment();
}
