/*
 * Stand-in for the root shell of a rooted tablet: see RootTools. No such shell can be opened here.
 */
package com.stericson.RootShell.execution;

public class Shell {
}
