/*
 * Runs operations one at a time through a FIFO queue guarded by the class lock. inFlight stays
 * true while the queue drains and turns false only when a completion finds the queue empty.
 */
package jpushutil;

import java.util.ArrayDeque;

/** 一次只进行一个标签/别名操作：进行中时新的请求排队，直到 onOperationComplete 放行下一个
 */
public class AliasCallbackHelper {
    private static final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
    private static boolean inFlight;

    static synchronized void run(Runnable operation) {
        if (inFlight) {
            waiting.add(operation);
            return;
        }
        inFlight = true;
        // Runs on the caller's thread while the class lock is held.
        operation.run();
    }

    public static synchronized void onOperationComplete() {
        Runnable next = waiting.poll();
        inFlight = next != null;
        if (next != null) {
            next.run();
        }
    }
}
