package com.lorvotor.shareplus.field;

/**
 * One row of the Favorites table: what is pinned (its SharePoint id and scope) and how it is shown.
 */
public class FavoriteItem {

	private final String spId;
	private final ItemScope type;
	private final String title;
	private final String description;
	private final String iconName;

	public FavoriteItem(String spId, ItemScope type, String title, String description, String iconName) {
		this.spId = spId;
		this.type = type;
		this.title = title;
		this.description = description;
		this.iconName = iconName;
	}

	public String getSpId() {
		return spId;
	}

	public ItemScope getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getIconName() {
		return iconName;
	}
}
