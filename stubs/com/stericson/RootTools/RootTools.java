/*
 * Stand-in for the root-shell library of a rooted tablet (not served by the registries here).
 * Only the members the app calls. No root is available on this machine, so the app takes its
 * no-root branches; a command handed to the shell is refused.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;

public final class RootTools {

    private RootTools() {
    }

    public static boolean isRootAvailable() {
        return false;
    }

    public static Shell getShell(boolean root) throws IOException {
        throw new IOException("no root shell available");
    }

    public static void runShellCommand(Shell shell, Command command) throws IOException {
        throw new IOException("no root shell available");
    }
}
