/*
 * Gives commands a shallow copy through Object.clone; clone and copy both return it, so a copy
 * shares any objects its fields refer to.
 */
package com.lorvotor.shareplus.ui.command;

/**
 * The base class for commands.
 */
public abstract class BaseCommand implements Command {
    @Override
    public Object clone()
            throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public final Command copy()
            throws CloneNotSupportedException {
        return (Command) super.clone();
    }
}
