/*
 * forward returns at once; when the receiver gets the code and value depends on the executor
 * passed in.
 */
package camera.barcode

import java.util.concurrent.Executor

/**
 * Hands result codes and their values on to the receiver.
 */
class ResultForwarder(val receiver: CodeResultCallback) {
    /**
     * Posts code and value to the receiver on executor (CallbackRunnable kind 0).
     */
    fun forward(executor: Executor, code: Int, value: Any) {
        executor.execute(CallbackRunnable(this, code, value, 0))
    }
}
