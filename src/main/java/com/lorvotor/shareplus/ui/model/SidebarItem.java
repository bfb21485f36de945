/*
 * Sidebar entry with a label, icon, command and type, plus an optional looping animation on a view
 * attached later. startAnimation may come before or after attachView: animState remembers a start
 * request so attachView can begin it once a view exists. stopAnimation lets the current cycle
 * finish by zeroing the repeat count.
 */
package com.lorvotor.shareplus.ui.model;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorvotor.shareplus.ui.command.Command;

/**
 * Container for sidebar elements
 */
public class SidebarItem {
	private String label;
	private int iconRes;
	private SidebarItemType type;
	private Command action;
	private boolean header;
	private boolean enabled;
	/**
	 * 0 means no animation; attachView keeps a view only when this is positive.
	 */
	private int animRes = 0;
	private View view;
	/**
	 * 1 after startAnimation; 0 at creation and after stopAnimation.
	 */
	private int animState = 0;
	
	public SidebarItem() {
	}
	
	public SidebarItem(SidebarItemType type, String label, boolean header, boolean enabled) {
		super();
		this.label = label;
		this.type = type;
		this.header = header;
		this.enabled = enabled;
	}
	
	public SidebarItem(SidebarItemType type, String label, Command action, boolean header, boolean enabled) {
		this(type, label, header, enabled);
		this.action = action;
	}

	public SidebarItem(SidebarItemType type, int iconRes, String label, Command action, boolean header, boolean enabled) {
		this(type, label, action, header, enabled);
		this.iconRes = iconRes;
	}
	
	public SidebarItem(SidebarItemType type, int iconRes, String label, Command action, boolean header, boolean enabled, int anim) {
		this(type, iconRes, label, action, header, enabled);
		this.animRes = anim;
	}

	/**
	 * @return the iconRes
	 */
	public final int getIconRes() {
		return iconRes;
	}

	/**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * @return the type
	 */
	public final SidebarItemType getType() {
		return type;
	}
	
	public final boolean isHeader() {
		// Decided by type alone, so a Row built with the header flag set to true still returns
		// false.
		return type == SidebarItemType.Header;
	}

	/**
	 * @return the action
	 */
	public final Command getAction() {
		return action;
	}

	public final boolean isEnabled() {
		return enabled;
	}
	
	public final boolean hasAnimation() {
		return animRes > 0;
	}
	
	public final void stopAnimation() {
		if (view != null) {
			Animation anim = view.getAnimation();
			if (anim != null) {
				// A repeat count of 0 stops the animation after its current cycle instead of
				// cutting it off.
				anim.setRepeatCount(0);
			}
		}
		animState = 0;
	}
	
	public final void attachView(View v) {
		// Only the first view is stored; later calls leave it unchanged. Because a view is kept
		// only when animRes is positive, startAnimation never loads resource 0.
		if (animRes > 0 && view == null) {
			view = v;
			if (animState == 1) {
				startAnimation();
			}
		}
	}
	
	public final void startAnimation() {
		animState = 1;
		if (view != null) {
			Animation anim = view.getAnimation();
			// If the view has no animation, one is loaded and started. Otherwise the stopped one
			// is set to loop again.
			if (anim == null) {
				anim = AnimationUtils.loadAnimation(view.getContext(), animRes);
				view.startAnimation(anim);
			} else { 
				anim.setRepeatCount(Animation.INFINITE);
			}
		}
	}
}
