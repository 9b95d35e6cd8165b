package pl.com.norveno.android.libs.commons.commands;

/**
 * A single action prepared by a command factory and run by its caller.
 */
public interface Command {

    void executeCommand();
}
