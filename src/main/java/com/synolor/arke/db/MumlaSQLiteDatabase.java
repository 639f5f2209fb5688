/*
 * Keeps servers, tokens, pinned channels, local mute and ignore lists, and certificates in six
 * SQLite tables created by onCreate. Every query and write goes through db(), which opens the
 * writable database on first use and again after close, so callers need not call open first. The
 * pinned-channel, mute and ignore lists are read through getInts, and the mute and ignore lists
 * are changed through addUser and removeUser, all keyed by server id. The per-server tables use a
 * composite primary key, so each entry exists at most once.
 */
package com.synolor.arke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import se.lublin.humla.model.Server;

/**
 * SQLite implementation of MumlaDatabase. Values always go in as parameters.
 */
public class MumlaSQLiteDatabase extends SQLiteOpenHelper implements MumlaDatabase {
    public static final String DATABASE_NAME = "mumble.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is raised above the version recorded in
     * the database file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SERVER = "server";
    private static final String TABLE_TOKEN = "token";
    private static final String TABLE_PINNED = "pinned_channel";
    private static final String TABLE_LOCAL_MUTE = "local_mute";
    private static final String TABLE_LOCAL_IGNORE = "local_ignore";
    private static final String TABLE_CERTIFICATE = "certificate";

    /**
     * Null until open or the first db() call, and set back to null by close.
     */
    private SQLiteDatabase db;

    public MumlaSQLiteDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table names in this SQL repeat the TABLE_* constants above, so both must change
        // together.
        db.execSQL("CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " host TEXT, port INTEGER, username TEXT, password TEXT)");
        db.execSQL("CREATE TABLE token (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, server INTEGER)");
        // The (server, channel) key stops the same channel being pinned twice for one server;
        // local_mute and local_ignore do the same for users.
        db.execSQL("CREATE TABLE pinned_channel (server INTEGER, channel INTEGER, PRIMARY KEY (server, channel))");
        db.execSQL("CREATE TABLE local_mute (server INTEGER, user INTEGER, PRIMARY KEY (server, user))");
        db.execSQL("CREATE TABLE local_ignore (server INTEGER, user INTEGER, PRIMARY KEY (server, user))");
        db.execSQL("CREATE TABLE certificate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void open() {
        // getWritableDatabase creates the file and runs onCreate the first time.
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing the field makes the next db() call reopen the database instead of using a
        // closed handle.
        db = null;
    }

    private SQLiteDatabase db() {
        if (db == null) open();
        return db;
    }

    private static ContentValues serverValues(Server server) {
        ContentValues values = new ContentValues();
        values.put("name", server.getName());
        values.put("host", server.getHost());
        values.put("port", server.getPort());
        values.put("username", server.getUsername());
        values.put("password", server.getPassword());
        return values;
    }

    @Override
    public void addServer(Server server) {
        db().insert(TABLE_SERVER, null, serverValues(server));
    }

    @Override
    public void updateServer(Server server) {
        // The row is matched by the server's id. A server with no stored row changes nothing, and
        // no row is inserted.
        db().update(TABLE_SERVER, serverValues(server), "_id = ?",
                new String[]{String.valueOf(server.getId())});
    }

    @Override
    public List<String> getAccessTokens(long serverId) {
        ArrayList<String> tokens = new ArrayList<>();
        // try-with-resources closes the cursor even when reading throws. An unknown server id
        // yields an empty list.
        try (Cursor c = db().query(TABLE_TOKEN, new String[]{"value"}, "server = ?",
                new String[]{String.valueOf(serverId)}, null, null, null)) {
            while (c.moveToNext()) tokens.add(c.getString(0));
        }
        return tokens;
    }

    /**
     * Shared by pinned channels and the two user lists; column selects channel or user.
     */
    private List<Integer> getInts(String table, String column, long serverId) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor c = db().query(table, new String[]{column}, "server = ?",
                new String[]{String.valueOf(serverId)}, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    private void addUser(String table, long serverId, int userId) {
        ContentValues values = new ContentValues();
        values.put("server", serverId);
        values.put("user", userId);
        // CONFLICT_IGNORE turns a second add of the same user into a no-op, because of the table's
        // composite key.
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void removeUser(String table, long serverId, int userId) {
        // Removing a user who is not listed deletes no rows and raises no error.
        db().delete(table, "server = ? AND user = ?",
                new String[]{String.valueOf(serverId), String.valueOf(userId)});
    }

    @Override
    public List<Integer> getPinnedChannels(long serverId) {
        return getInts(TABLE_PINNED, "channel", serverId);
    }

    @Override
    public List<Integer> getLocalMutedUsers(long serverId) {
        return getInts(TABLE_LOCAL_MUTE, "user", serverId);
    }

    @Override
    public void addLocalMutedUser(long serverId, int userId) {
        addUser(TABLE_LOCAL_MUTE, serverId, userId);
    }

    @Override
    public void removeLocalMutedUser(long serverId, int userId) {
        removeUser(TABLE_LOCAL_MUTE, serverId, userId);
    }

    @Override
    public List<Integer> getLocalIgnoredUsers(long serverId) {
        return getInts(TABLE_LOCAL_IGNORE, "user", serverId);
    }

    @Override
    public void addLocalIgnoredUser(long serverId, int userId) {
        addUser(TABLE_LOCAL_IGNORE, serverId, userId);
    }

    @Override
    public void removeLocalIgnoredUser(long serverId, int userId) {
        removeUser(TABLE_LOCAL_IGNORE, serverId, userId);
    }

    @Override
    public DatabaseCertificate addCertificate(String name, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", data);
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // certificate's id.
        return new DatabaseCertificate(db().insert(TABLE_CERTIFICATE, null, values));
    }

    @Override
    public byte[] getCertificateData(long id) {
        try (Cursor c = db().query(TABLE_CERTIFICATE, new String[]{"data"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // moveToFirst is false when no row has this id, which gives null.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }
}
