package com.lorvotor.shareplus.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.q;

import java.util.List;

/**
 * Pager over a fixed list of fragments that is held by reference, so changes to the caller's list
 * change the pages.
 */
public class SearchPagerAdapter extends q {
	private List<Fragment> fragments;
	
	public SearchPagerAdapter(n fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public final Fragment a(int position) {
		return fragments.get(position);
	}
	
	@Override
	public final int a(Object object) {
		// position none: pages are always recreated
		return -2;
	}
	
	@Override
	public final int b() {
		return fragments.size();
	}
	
	public final Fragment getFragment(int index) {
		return fragments.get(index);
	}
}
