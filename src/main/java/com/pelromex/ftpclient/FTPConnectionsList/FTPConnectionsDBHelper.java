/*
 * Keeps the connection profiles in one SQLite table, one row per profile and one column per
 * FTPConnection field. The table is created on first open. Reads return a raw cursor ordered by
 * id. Writes turn a profile into ContentValues through toValues, and update and delete match the
 * row by the profile's id.
 */
package com.pelromex.ftpclient.FTPConnectionsList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of saved connection profiles. Its columns are the ones
 * ModernConnectionAdapter reads from the cursor.
 */
public class FTPConnectionsDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "connections.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "connections";

    public FTPConnectionsDBHelper(Context context) {
        // A null cursor factory gives the default cursors; the version number tells
        // SQLiteOpenHelper whether onCreate or onUpgrade has to run on open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so ids of deleted rows are not reused, and ordering by _id follows
        // insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_name TEXT, _host TEXT, _user TEXT, _pass TEXT, _port INTEGER, "
                + "_protocol TEXT, _passive INTEGER, _charset TEXT, _local_dir TEXT, "
                + "_remote_dir TEXT, _anonymous INTEGER, _implicit_ssl INTEGER, "
                + "_data_channel_protection INTEGER, _strict_host_key_checking INTEGER, "
                + "_ssh_key_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All profiles in the order they were added. The caller closes the cursor. */
    public Cursor getAllConnections() {
        // All columns are selected, so the cursor's column names are the underscore-prefixed ones
        // created in onCreate.
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
    }

    /** Returns the new row id. */
    public long insertConnection(FTPConnection connection) {
        // toValues leaves out _id, so SQLite picks the id and any id the profile carries is
        // ignored.
        return getWritableDatabase().insert(TABLE, null, toValues(connection));
    }

    public void updateConnection(FTPConnection connection) {
        // Rewrites every column of the row whose _id equals the profile's id; an id with no
        // matching row changes nothing.
        getWritableDatabase().update(TABLE, toValues(connection), "_id = ?",
                new String[] {String.valueOf(connection.getId())});
    }

    public void deleteConnection(FTPConnection connection) {
        // Only the profile's id is used to find the row.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[] {String.valueOf(connection.getId())});
    }

    /**
     * Booleans are written as 1 or 0 because SQLite has no boolean type. _id is never included, so
     * an update cannot change it.
     */
    private ContentValues toValues(FTPConnection connection) {
        ContentValues values = new ContentValues();
        values.put("_name", connection.getName());
        values.put("_host", connection.getHost());
        values.put("_user", connection.getUser());
        values.put("_pass", connection.getPass());
        values.put("_port", connection.getPort());
        values.put("_protocol", connection.getStringProtocol());
        values.put("_passive", connection.getIsPassive() ? 1 : 0);
        values.put("_charset", connection.getCharset());
        values.put("_local_dir", connection.getLocalDir());
        values.put("_remote_dir", connection.getRemoteDir());
        values.put("_anonymous", connection.getIsAnonymous() ? 1 : 0);
        values.put("_implicit_ssl", connection.getImplicitSSL() ? 1 : 0);
        values.put("_data_channel_protection", connection.getDataChannelProtection() ? 1 : 0);
        values.put("_strict_host_key_checking", connection.getStrictHostKeyChecking() ? 1 : 0);
        values.put("_ssh_key_path", connection.getSshKeyPath());
        return values;
    }
}
