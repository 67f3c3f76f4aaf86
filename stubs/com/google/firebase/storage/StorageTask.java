// Stand-in for part of Firebase Storage (not served here): only what the four StorageTask* files in src/main/java use.
package com.google.firebase.storage;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** A piece of storage work, run by runPending, whose outcome the static helpers pass on. */
public abstract class StorageTask {

    /** A task's result or snapshot, which carries the error the task ended with, if any. */
    public interface ProvideError {
        Exception getError();
    }

    /** The work this task still has to do. */
    abstract void run();

    static void runPending(StorageTask task) {
        task.run();
    }

    static void notifyCanceled(StorageTask task, OnCanceledListener listener, ProvideError snapshot) {
        listener.onCanceled();
    }

    /** Completes source with what continuation makes of the finished task, or with the failure it meets. */
    static void handleComplete(StorageTask storageTask, Continuation continuation, TaskCompletionSource source, Task task) {
        try {
            source.setResult(continuation.then(task));
        } catch (Exception e) {
            source.setException(unwrap(e));
        }
    }

    /**
     * Runs continuation on the result and completes source with the task it gives: its result, its
     * failure, or its cancellation (through tokenSource).
     */
    static void handleSuccess(SuccessContinuation continuation, final TaskCompletionSource source,
                              final CancellationTokenSource tokenSource, ProvideError result) {
        Task next;
        try {
            next = continuation.then(result);
        } catch (Exception e) {
            source.setException(unwrap(e));
            return;
        }
        if (next == null) {
            source.setException(new NullPointerException("Continuation returned null"));
            return;
        }
        next.addOnSuccessListener(source::setResult);
        next.addOnFailureListener(source::setException);
        next.addOnCanceledListener(tokenSource::cancel);
    }

    /** A task's getResult() wraps its failure; the source gets the failure itself. */
    private static Exception unwrap(Exception e) {
        return e instanceof RuntimeExecutionException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
}
