package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCanceledListener;

final class StorageTaskCanceledRaiser implements TaskListenerImpl.OnRaise {
  private final StorageTask storageTask;

  private StorageTaskCanceledRaiser(StorageTask storageTask) {
    this.storageTask = storageTask;
  }

  public static TaskListenerImpl.OnRaise lambdaFactory$(StorageTask storageTask) {
    return new StorageTaskCanceledRaiser(storageTask);
  }

  /**
   * listener must be an OnCanceledListener and snapshot a StorageTask.ProvideError; other types throw
   * ClassCastException before notifyCanceled runs.
   */
  public void raise(Object listener, Object snapshot) {
    StorageTask.notifyCanceled(this.storageTask, (OnCanceledListener) listener, (StorageTask.ProvideError) snapshot);
  }
}
