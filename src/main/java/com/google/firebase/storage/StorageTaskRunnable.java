/*
 * Wraps a StorageTask as a Runnable whose run passes it to StorageTask.runPending, so that call
 * can be queued wherever a Runnable is accepted.
 */
package com.google.firebase.storage;

final class StorageTaskRunnable implements Runnable {
  private final StorageTask storageTask;

  private StorageTaskRunnable(StorageTask storageTask) {
    this.storageTask = storageTask;
  }

  public static Runnable lambdaFactory$(StorageTask storageTask) {
    return new StorageTaskRunnable(storageTask);
  }

  public void run() {
    StorageTask.runPending(this.storageTask);
  }
}
