package com.lorvotor.shareplus.ui.command;

/**
 * Interface for command creation.
 */
public interface CommandFactory {
    /**
     * Create new instance for a command as target using a command type
     * specifier.
     *
     * @param type Provide the command type to create it.
     * @param <T>  The type of the returned command.
     * @return Type Command which was requested to create.
     */
    <T extends Command> T create(CommandType type);
}
