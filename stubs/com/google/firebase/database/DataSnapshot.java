// Stand-in for Firebase Realtime Database (not served here): reads a local JSON file instead of the remote store.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One JSON node read from the file. */
public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** An object's members or an array's items, in file order; nothing for a plain value. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet())
                children.add(new DataSnapshot(member.getValue()));
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray())
                children.add(new DataSnapshot(item));
        }
        return children;
    }

    /** Creates the class with its no-arg constructor and fills its fields by name from the JSON members. */
    public <T> T getValue(Class<T> valueType) {
        return new Gson().fromJson(value, valueType);
    }
}
