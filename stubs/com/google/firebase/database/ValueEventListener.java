// Stand-in for Firebase Realtime Database (not served here): reads a local JSON file instead of the remote store.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot dataSnapshot);

    void onCancelled(@NonNull DatabaseError error);
}
