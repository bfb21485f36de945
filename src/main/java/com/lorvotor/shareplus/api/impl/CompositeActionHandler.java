/*
 * Routes share, open and detail requests to the first registered ShareLauncher whose canShare
 * accepts the given list and content type, so many launchers act as one. Handlers sit in an
 * ordered list and every lookup scans from the front, so the insert position chosen in addHandler
 * sets priority. canShare answers whether any handler matches, which lets callers test support
 * before dispatching.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.Context;

import com.lorvotor.shareplus.api.ShareLauncher;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;

import java.util.ArrayList;
import java.util.List;

public final class CompositeActionHandler implements ShareLauncher {
    private List<ShareLauncher> handlers;

    public CompositeActionHandler()
    {
        this.handlers = new ArrayList<ShareLauncher>();
    }

    /**
     * Uses List.add(int, E): position may range from 0 to the current size and shifts later
     * handlers back, so inserting at 0 gives the new handler first say; a position outside that
     * range throws IndexOutOfBoundsException.
     */
    public void addHandler(int position, ShareLauncher service)
    {
        handlers.add(position, service);
    }

    @Override
    public boolean canShare(SpList list, ContentType contentType) {
        return CollectionUtils.containsMatch(handlers, matchHandler(list, contentType));
    }

    @Override
    public void showItemDetail(CommandContext context, SharePointItem item) {
        // Detail and open choose the handler using the item's site as the list, together with the
        // item's content type.
        ShareLauncher handler = findHandler(item.getSite(), item.getContentType());
        handler.showItemDetail(context, item);
    }

    @Override
    public void openItem(Context context, SharePointItem item) {
        ShareLauncher handler = findHandler(item.getSite(), item.getContentType());
        handler.openItem(context, item);
    }

    @Override
    public void shareItem(Context context, ContentType type, SpList list, String fileName, int requestID, String title) {
        // Unlike open and detail, sharing matches on the list and type passed in, since this
        // method receives no item.
        ShareLauncher handler = findHandler(list, type);
        handler.shareItem(context, type, list, fileName, requestID, title);
    }

    private ShareLauncher findHandler(final SpList list, final ContentType contentType) {
        return CollectionUtils.findFirst(handlers, matchHandler(list, contentType));
    }

    /**
     * A new predicate is built per lookup, capturing list and contentType so each handler is asked
     * canShare with the same pair.
     */
    private static Predicate<ShareLauncher> matchHandler(final SpList list, final ContentType contentType) {
        return new Predicate<ShareLauncher>()
        {
            @Override
            public boolean matches(ShareLauncher instance)
            {
                return instance.canShare(list, contentType);
            }
        };
    }
}
