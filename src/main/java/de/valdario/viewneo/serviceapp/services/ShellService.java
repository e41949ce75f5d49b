package de.valdario.viewneo.serviceapp.services;

import de.valdario.viewneo.serviceapp.services.shell.ProcessResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs command lines in the device's root shell, su.
 */
public class ShellService {
    /**
     * Gives the command to a new su and waits for it to end. The result holds its output lines and
     * OK or ERROR by its exit code, or ERROR_NO_ROOT with the exception when su cannot start.
     */
    public ProcessResult executeAsRoot(String command) {
        ProcessResult result = new ProcessResult();
        Process process;
        try {
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            result.exitCode = ProcessResult.ExitCode.ERROR_NO_ROOT;
            result.exception = e;
            return result;
        }
        try {
            OutputStream input = process.getOutputStream();
            input.write((command + "\n").getBytes("UTF-8"));
            input.close();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = output.readLine()) != null) {
                result.output.add(line);
            }
            result.exitCode = process.waitFor() == 0 ? ProcessResult.ExitCode.OK : ProcessResult.ExitCode.ERROR;
        } catch (IOException | InterruptedException e) {
            result.exitCode = ProcessResult.ExitCode.ERROR;
            result.exception = e;
        }
        return result;
    }
}
