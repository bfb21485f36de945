package com.lorvotor.shareplus.ui.command;

/**
 * Provides a command context on demand.
 */
public interface HasCommandContext {
    /**
     * Gets an instance of {@link CommandContext} for the current navigation
     * node.
     *
     * @return Type {@link CommandContext}
     */
    CommandContext getCommandContext();
}
