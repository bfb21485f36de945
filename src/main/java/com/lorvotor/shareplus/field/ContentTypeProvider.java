package com.lorvotor.shareplus.field;

/**
 * A Labeled source that exposes a FavoriteItem through getProvider.
 */
public interface ContentTypeProvider  extends Labeled {
	FavoriteItem getProvider();
}
