/*
 * Builds ping command lines, runs them as a child process and scans their text for a reply line.
 * execute and parseResult work as a pair: the first yields null when the command cannot run, and
 * the second treats null as having no reply.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 调用系统 ping 命令
 */
public class PingUtil {

    public static String createPingCommand(int count, int timeoutMs, String host) {
        // The timeout becomes whole seconds and never drops below 1, so 500 ms gives -W 1 and 2500
        // ms gives -W 2.
        return "ping -c " + count + " -W " + Math.max(1, timeoutMs / 1000) + " " + host;
    }

    /**
     * 执行命令并返回其输出，无法执行时返回 null
     */
    public static String execute(String command) {
        try {
            // Splitting on single spaces makes each token one argument with no quoting. stderr is
            // merged, so error text also reaches the returned output.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            // Output is read to its end before waiting, so a full pipe cannot stall the child
            // process. The exit code is not checked.
            process.waitFor();
            return output.toString();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * 返回 ping 输出中的应答行，没有应答时返回空串
     */
    public static String parseResult(String output) {
        if (output == null) {
            return "";
        }
        for (String line : output.split("\n")) {
            if (line.contains(" bytes from ")) {
                return line;
            }
        }
        return "";
    }
}
