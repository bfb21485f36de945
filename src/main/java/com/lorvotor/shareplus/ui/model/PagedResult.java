/*
 * Holds one page of loaded items together with the overall total, a more-pages flag and a
 * next-page link. A null item list means nothing is loaded, and the count, item lookup and index
 * lookup all check for it.
 */
package com.lorvotor.shareplus.ui.model;

import com.lorvotor.shareplus.field.Sized;

import java.util.List;

public class PagedResult<T extends Sized>
{
  private List<T> items;
  private long total;
  private boolean hasMore;
  private String nextLink;

  public PagedResult()
  {
  }

  public PagedResult(List<T> items, long total, boolean hasMore, String nextLink)
  {
    this.items = items;
    this.total = total;
    this.hasMore = hasMore;
    this.nextLink = nextLink;
  }

  public final boolean hasItems()
  {
    return items != null;
  }

  public final int getCount()
  {
    return hasItems() ? items.size() : 0;
  }

  public final long getTotal()
  {
    return total;
  }

  public final boolean hasMore()
  {
    return hasMore;
  }

  public final String getNextLink()
  {
    return nextLink;
  }

  public final T getItem(int position)
  {
    // A position at or past the end, or a missing list, gives null.
    return hasItems() && (position < items.size()) ? items.get(position) : null;
  }

  public final void clear()
  {
    items = null;
    total = 0;
    hasMore = false;
    nextLink = null;
  }

  @SuppressWarnings("UnusedDeclaration")
  public final int indexOf(Sized item)
  {
    return hasItems() ? items.indexOf(item) : -1;
  }

  /**
   * Never less than 1: a missing or empty list gives 1, and otherwise one extra slot is added when
   * more pages exist, so 20 items with hasMore give 21.
   */
  public final int getDisplayCount()
  {
    if (hasItems())
    {
      if (getCount() == 0)
      {
        return 1;
      }

      return getCount() + (hasMore() ? 1 : 0);
    }

    return 1;
  }

  public final boolean hasNextLink()
  {
    // A null or empty link counts as no link.
    return !org.apache.commons.lang3.StringUtils.isEmpty((CharSequence)nextLink);
  }

}
