// Stand-in for a Firebase database error; the in-memory database never reports one.
package com.google.firebase.database;

public class DatabaseError {
    public DatabaseException toException() {
        return new DatabaseException("Database error");
    }
}
