/*
 * Bundles a SiteWrapper with an optional command type and item kind. The wrapper is fixed, while
 * both of the others can be changed after construction.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.command.CommandType;

/**
 * Pairs a site wrapper with a view and a callback kind.
 */
public class ViewItem
{
    /**
     * This form leaves view and callback null until setView or setCallback runs.
     */
    public ViewItem(SiteWrapper wrapper)
    {
        this.wrapper = wrapper;
    }
    public ViewItem(SiteWrapper wrapper, ItemKind callback, CommandType view)
    {
        this.wrapper = wrapper;
        this.view = view;
        this.callback = callback;
    }

    public final SiteWrapper getWrapper() { return this.wrapper; }

    public final CommandType getView() { return this.view; }

    public final void setView(CommandType value) { this.view = value; }

    public final void setCallback(ItemKind value) { this.callback = value; }

    private CommandType view;

    private ItemKind callback;

    private SiteWrapper wrapper;
}
