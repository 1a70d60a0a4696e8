// Stand-in for a Firebase database reference: a path in the in-memory FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        database.set(path, toTree(value));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    // Strings, numbers and booleans are leaves; other objects become maps of their public fields.
    private static Object toTree(Object value) {
        // Firebase also reads getters and stores Maps and Lists as they are, but only public
        // fields are read here, so a Map or List value becomes null and removes the node.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field f : value.getClass().getFields()) {
                Object v = Modifier.isStatic(f.getModifiers()) ? null : toTree(f.get(value));
                if (v != null) {
                    map.put(f.getName(), v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.toString());
        }
        return map.isEmpty() ? null : map;
    }
}
