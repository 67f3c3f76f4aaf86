/*
 * Turns a finished Task into a call to StorageTask.handleComplete, passing along the StorageTask,
 * Continuation and TaskCompletionSource captured when the listener was built.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class StorageTaskCompleteListener implements OnCompleteListener {
  private final Continuation continuation;
  private final StorageTask storageTask;
  private final TaskCompletionSource source;

  private StorageTaskCompleteListener(StorageTask storageTask, Continuation continuation, TaskCompletionSource source) {
    this.storageTask = storageTask;
    this.continuation = continuation;
    this.source = source;
  }

  /**
   * The constructor is private, so code outside this class builds instances only here; each call
   * returns a new listener holding the three references.
   */
  public static OnCompleteListener lambdaFactory$(StorageTask storageTask, Continuation continuation, TaskCompletionSource source) {
    return new StorageTaskCompleteListener(storageTask, continuation, source);
  }

  /**
   * The finished task goes in as the last argument, after the three captured values.
   */
  public void onComplete(Task task) {
    StorageTask.handleComplete(this.storageTask, this.continuation, this.source, task);
  }
}
