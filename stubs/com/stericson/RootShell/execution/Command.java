/*
 * Stand-in for a root-shell command of a rooted tablet: see RootTools. It holds the command line;
 * a shell would tell it whether the command completed or was terminated.
 */
package com.stericson.RootShell.execution;

public class Command {
    protected final String command;

    public Command(int id, String command) {
        this.command = command;
    }

    public void commandCompleted(int id, int exitcode) {
    }

    public void commandTerminated(int id, String reason) {
    }
}
