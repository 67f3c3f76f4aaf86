// Stand-in for part of Firebase Storage (not served here): only what the four StorageTask* files in src/main/java use.
package com.google.firebase.storage;

/** Tells a task's listeners about one event. */
class TaskListenerImpl {
    interface OnRaise {
        /** Hands the event (its snapshot or result) to one listener. */
        void raise(Object listener, Object snapshot);
    }
}
