/*
 * Gives a ViewPager pages from a fixed list of fragments. getItem and getFragment both index that
 * list, so its order sets the page order and its size sets the page count.
 */
package com.lorvotor.shareplus.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;
	
	public SearchPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// Holds the caller's list itself, so later changes to that list change what the pager
		// serves.
		this.fragments = fragments;
	}

	@Override
	public final Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public final int getItemPosition(Object object) {
		// position none: pages are always recreated
		return -2;
	}
	
	@Override
	public final int getCount() {
		return fragments.size();
	}
	
	public final Fragment getFragment(int index) {
		return fragments.get(index);
	}
}
