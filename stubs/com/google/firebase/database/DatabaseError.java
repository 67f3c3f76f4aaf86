// Stand-in for Firebase Realtime Database (not served here): reads a local JSON file instead of the remote store.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
