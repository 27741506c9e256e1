package de.renvofen.commons;

/**
 * Exit code and output of a finished external program.
 */
public class ExecutionResult {

    private final int exitCode;
    private final String outputString;
    private final String errorString;
    private final String mergedOut;

    /**
     * mergedOut is kept on its own because concatenating the two streams would lose how they
     * interleave.
     */
    public ExecutionResult(int exitCode, String outputString, String errorString, String mergedOut) {
        this.exitCode = exitCode;
        this.outputString = outputString;
        this.errorString = errorString;
        this.mergedOut = mergedOut;
    }

    public int getExitCode() {
        return exitCode;
    }

    /** Standard output. */
    public String getOutputString() {
        return outputString;
    }

    /** Error output. */
    public String getErrorString() {
        return errorString;
    }

    /** Standard and error output in the order they were written. */
    public String getMergedOut() {
        return mergedOut;
    }
}
