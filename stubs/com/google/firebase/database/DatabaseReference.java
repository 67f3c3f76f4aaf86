// Stand-in for Firebase Realtime Database (not served here): reads a local JSON file instead of the remote store.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

/** A node of the JSON file, addressed by a path of '/'-separated member names. */
public class DatabaseReference {
    private final String file;
    private final String path;

    DatabaseReference(String file, String path) {
        this.file = file;
        this.path = path;
    }

    /** Reads the node once and hands it to the listener on the main thread, as the real one does. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(listener);
    }

    /** Reads the node once and hands it to the listener on the main thread (the file is not watched for changes). */
    public void addValueEventListener(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JsonElement node;
                try (Reader reader = new FileReader(file)) {
                    node = JsonParser.parseReader(reader);
                    for (String segment : path.split("/")) {
                        if (segment.isEmpty() || node == null) continue;
                        node = node.isJsonObject() ? node.getAsJsonObject().get(segment) : null;
                    }
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError("Cannot read " + file + ": " + e.getMessage()));
                    return;
                }
                if (node == null || node.isJsonNull())
                    listener.onCancelled(new DatabaseError("No data at " + path));
                else
                    listener.onDataChange(new DataSnapshot(node));
            }
        });
    }
}
