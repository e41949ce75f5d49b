/*
 * Bundles what a shell command run leaves behind: a list for output lines, an exit code and any
 * captured exception.
 */
package de.valdario.viewneo.serviceapp.services.shell;

import java.util.ArrayList;

public class ProcessResult {
    public final ArrayList<String> output = new ArrayList<String>();

    public ExitCode exitCode;
    public Exception exception;

    public enum ExitCode {
        OK,
        ERROR,
        ERROR_NO_COMMANDS,
        ERROR_NO_ROOT
    }
}
