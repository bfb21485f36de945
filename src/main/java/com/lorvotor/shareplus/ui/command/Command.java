package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

/**
 * The base command for the command pattern.
 */
public interface Command extends Cloneable {
    /**
     * Gets the command type.
     *
     * @return The command type
     */
    CommandType getType();

    /**
     * Gets the readable command title.
     *
     * @param res the resources
     * @return An instance of {@link java.lang.String} containing the readable title
     */
    String getTitle(Resources res);

    /**
     * Executes the command.
     *
     * @param context The command context.
     */
    void execute2(CommandContext context);


    /**
     * Create a new instance of the current command state.
     *
     * @return Type Command with the current state.
     */
    Command copy()
            throws CloneNotSupportedException;
}
