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
   * o must be an OnCanceledListener and o1 a StorageTask.ProvideError; other types throw
   * ClassCastException before notifyCanceled runs.
   */
  public void raise(Object o, Object o1) {
    StorageTask.notifyCanceled(this.storageTask, (OnCanceledListener) o, (StorageTask.ProvideError) o1);
  }
}
