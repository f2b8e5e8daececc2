/*
 * Receives trace progress lines, the finished result, or a failure code with its reason.
 */
package trace;

public interface TraceCallback {
    void onUpdate(String text);

    void onSuccess(TraceResult result);

    void onFailed(int code, String reason);
}
