package com.lorvotor.shareplus.field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts {@link SyncItem}s by state and by edit action.
 */
public class ItemTally
{
    /**
     *
     * @param items - synchronization items to tally
     */
    public ItemTally(List<SyncItem> items)
    {
        // An empty list leaves every count at 0, and findItem then always returns null.
        this.itemsByKey = new HashMap<>();
        this.stateCounts = new HashMap<>();
        this.actionCounts = new HashMap<>();

        for (SyncItem item : items)
        {
            // Items are keyed by title, so a later item with the same title replaces the earlier
            // one here. Both are still counted below.
            this.itemsByKey.put(item.getTitle(), item);
            this.countState(item.getStatus());
            this.countAction(item.getEditMode());
        }
    }

    private void countState(SyncStatus state)
    {
        // The first occurrence stores 1 and later ones increment. HashMap accepts a null status as
        // its own key.
        if (!this.stateCounts.containsKey(state)) this.stateCounts.put(state, 1);
        else
        {
            int count = this.stateCounts.get(state);
            this.stateCounts.put(state, count+1);
        }
    }

    private void countAction(EditMode action)
    {
        if (!this.actionCounts.containsKey(action)) this.actionCounts.put(action, 1);
        else
        {
            int count = this.actionCounts.get(action);
            this.actionCounts.put(action, count+1);
        }
    }

    /**
     * States never seen read as 0, so callers never unbox a missing entry.
     */
    private int getStateCount(SyncStatus state) { return this.stateCounts.containsKey(state) ? this.stateCounts.get(state) : 0; }

    private int getActionCount(EditMode action) { return this.actionCounts.containsKey(action) ? this.actionCounts.get(action) : 0; }

    /**
     * Returns true if any item is in error or conflict.
     */
    public final boolean hasProblems()
    {
        return this.getProblemCount() > 0;
    }

    /** Tallies all sync items that are in error or conflict. */
    public final int getProblemCount() { return this.getStateCount(SyncStatus.Conflict) + this.getStateCount(SyncStatus.Error); }

    /** Returns true if there are any pending sync operations. */
    public final boolean hasPending()
    {
        return this.getPendingCount() > 0;
    }

    /** Returns a count of all waiting, pending and processing items. */
    public final int getPendingCount()
    {
        // Waiting, pending and processing states all count; for example 2 waiting, 1 pending and 0
        // processing gives 3.
        return this.getStateCount(SyncStatus.WaitingFile) + this.getStateCount(SyncStatus.Pending) + this.getStateCount(SyncStatus.Processing);
    }

    /** Returns a count of all scheduled ADD operations. */
    public final int getAddCount()
    {
        return this.getActionCount(EditMode.Add);
    }

    /** Finds a {@link SyncItem} based on the item Url. */
    public final SyncItem findItem(SharePointItem item)
    {
        return this.itemsByKey.get(item.getUrl());
    }

    private Map<String, SyncItem> itemsByKey;
    private Map<SyncStatus, Integer> stateCounts;       // by state
    private Map<EditMode, Integer> actionCounts;        // by action
}
