// Stand-in for the Z9 platform's class: runs an external program, logs its output, fails on a non-zero exit.
package z9.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

public class Processes {
    /**
     * @param loggedCmd the command as it may be logged (passwords censored)
     * @return the program's output (stdout and stderr)
     * @throws IOException when the program cannot be started or exits with a non-zero code
     */
    public static String executeProcess(String[] cmd, Logger logger, String logPrefix, String loggedCmd)
            throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + loggedCmd);
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + output);
        }
        if (exitCode != 0) {
            throw new IOException(logPrefix + "exit code " + exitCode + " from " + loggedCmd + ": " + output);
        }
        return output;
    }
}
