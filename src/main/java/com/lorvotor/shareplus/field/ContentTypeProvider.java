package com.lorvotor.shareplus.field;

/**
 * A Labeled source that exposes a FavoriteItem through getFavoriteItem.
 */
public interface ContentTypeProvider  extends Labeled {
	FavoriteItem getFavoriteItem();
}
