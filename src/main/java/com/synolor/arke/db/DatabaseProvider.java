package com.synolor.arke.db;

/**
 * Implemented by the activity that owns the open database, for its fragments.
 */
public interface DatabaseProvider {
    MumlaDatabase getDatabase();
}
