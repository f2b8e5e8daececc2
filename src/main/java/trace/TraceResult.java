/*
 * Immutable holder for a finished trace's full text, with one line per hop.
 */
package trace;

/**
 * 一次路由追踪的完整输出
 */
public class TraceResult {
    private final String output;

    public TraceResult(String output) {
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
