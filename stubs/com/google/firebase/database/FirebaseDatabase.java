// Stand-in for Firebase Realtime Database (not served here): reads a local JSON file instead of the remote store.
package com.google.firebase.database;

/**
 * The "database" is the JSON file named by the system property "branovel.keystore.file"
 * (default: stubs/keystore.json, relative to the working directory).
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(System.getProperty("branovel.keystore.file", "stubs/keystore.json"), path);
    }
}
