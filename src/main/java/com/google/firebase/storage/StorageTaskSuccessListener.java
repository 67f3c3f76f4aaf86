/*
 * Forwards each success result to StorageTask.handleSuccess, together with the
 * SuccessContinuation, TaskCompletionSource and CancellationTokenSource fixed when the listener
 * was built, so a static handler can act as an OnSuccessListener.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.TaskCompletionSource;

final class StorageTaskSuccessListener implements OnSuccessListener  {
  private final SuccessContinuation continuation;
  private final TaskCompletionSource source;
  private final CancellationTokenSource tokenSource;

  private StorageTaskSuccessListener(SuccessContinuation continuation, TaskCompletionSource source, CancellationTokenSource tokenSource) {
    this.continuation = continuation;
    this.source = source;
    this.tokenSource = tokenSource;
  }

  public static OnSuccessListener lambdaFactory$(SuccessContinuation continuation, TaskCompletionSource source, CancellationTokenSource tokenSource) {
    return new StorageTaskSuccessListener(continuation, source, tokenSource);
  }

  /**
   * The result is cast to StorageTask.ProvideError before the call, so a success value of any
   * other type throws ClassCastException and handleSuccess never runs.
   */
  public void onSuccess(Object result) {
    StorageTask.handleSuccess(this.continuation, this.source, this.tokenSource, (StorageTask.ProvideError) result);
  }
}
