/*
 * Keeps a local history of users, hashtags and places in one SQLite table, with a NOT NULL "type"
 * column that tells the kinds apart. Each insert method writes one row with only its own columns
 * plus a type, so the columns of the other kinds stay NULL. Each get method scans every row, keeps
 * the rows of its type and maps their columns back into model objects. The delete methods remove
 * the rows of one type and return how many were removed.
 */
package com.branovel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context context) {
        // The database file is named "historyManager" at schema version 6; raising the version
        // makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "historyManager", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The get methods read some columns by position, so this order is a contract: 1 uname, 2
        // username, 3 profilepic, 4 id, 5 hashname, 6 hashcount, 7 type. Adding a column before
        // type would shift those reads. SQLite lets several NULLs share a UNIQUE column, so
        // hashtag rows (id NULL) never clash with each other on id.
        String table = "CREATE TABLE history(" +
                "primarykey INTEGER PRIMARY KEY," +
                "uname TEXT," +
                "username TEXT," +
                "profilepic TEXT," +
                "id TEXT UNIQUE," +
                "hashname TEXT UNIQUE," +
                "hashcount TEXT," +
                "type TEXT NOT NULL," +
                "placename TEXT," +
                "placefullname TEXT,"+
                "is_verified INTEGER DEFAULT 0" +
                ")";
        db.execSQL(table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops the table and rebuilds it empty, so stored history is
        // discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS history");
        onCreate(db);
    }

    /**
     * Writes a "user" row with the full name in uname and the handle in username; the hashtag and
     * place columns stay NULL.
     */
    public void insertUser(HistoryUser user) {
        SQLiteDatabase database = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("id", user.id);
        values.put("profilepic", user.profilePicUrl);
        values.put("type", "user");
        values.put("username", user.username);
        values.put("uname", user.fullName);
        // Stored in is_verified, which getUsers reads back as an int and treats any value above
        // zero as verified.
        values.put("is_verified", user.isVerified());
        try {
            // A repeated user id breaks the UNIQUE constraint on id, so each user is kept at most
            // once and the first stored row stays; the returned row id is not used.
            database.insert("history", null, values);
        } catch (SQLiteConstraintException e) {
            // duplicate entries are ignored
        }
    }

    public void insertHashtag(HashTagItem hashTag) {
        SQLiteDatabase database = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // Both values are turned into text by concatenation, so a count of 1520 is stored as
        // "1520" and later parsed back by getHashtags with Long.parseLong.
        values.put("hashcount", "" + hashTag.getMediaCount());
        values.put("hashname", "" + hashTag.getName());
        values.put("type", "hash");
        try {
            database.insert("history", null, values);
        } catch (SQLiteConstraintException e) {
            // duplicate entries are ignored
        }
    }

    /**
     * Place ids go into the same UNIQUE id column as user ids, so one id can occupy only one row
     * across both kinds.
     */
    public void insertPlace(Hashtag place) {
        SQLiteDatabase database = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("id", place.getLocation().getId());
        values.put("placefullname", place.getPlaceFullName());
        values.put("placename", place.getName());
        values.put("type", "place");
        try {
            database.insert("history", null, values);
        } catch (SQLiteConstraintException e) {
            // Constraint failures are logged under the tag "error" rather than silently dropped.
            Log.i("error", "" + e.getMessage());
        }
    }

    /**
     * Reads the whole table and filters on type in Java instead of with a WHERE clause.
     */
    public ArrayList<HistoryUser> getUsers() {
        ArrayList<HistoryUser> users = new ArrayList<>();
        String query = "SELECT  * FROM history";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                // Position 7 is type by the create order; type is NOT NULL, so equals is called on
                // a non-null string.
                String type = cursor.getString(7);
                if (type.equals("user")) {
                    // Maps positions 2, 3, 1 and 4 (username, profilepic, uname, id) to the
                    // constructor arguments in that order.
                    HistoryUser user = new HistoryUser(cursor.getString(2), cursor.getString(3),
                            cursor.getString(1), cursor.getString(4));
                    // is_verified is looked up by name rather than by position.
                    int index = cursor.getColumnIndex("is_verified");
                    boolean isVerified = cursor.getInt(index) > 0;
                    user.setVerified(isVerified);
                    users.add(user);
                }

            } while (cursor.moveToNext());
        }
        // An empty table skips the loop, and the cursor is still closed here before the list is
        // returned.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return users;
    }

    public ArrayList<HashTagItem> getHashtags() {
        ArrayList<HashTagItem> hashtags = new ArrayList<>();
        String query = "SELECT  * FROM history";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String type = cursor.getString(7);
                // Only "hash" rows are kept; hashcount is parsed with Long.parseLong, so a stored
                // value that is not a number throws NumberFormatException and ends the whole read.
                if (type.equals("hash"))
                    hashtags.add(new HashTagItem(cursor.getString(5), Long.parseLong(cursor.getString(6))));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return hashtags;
    }

    public ArrayList<Hashtag> getPlaces() {
        ArrayList<Hashtag> places = new ArrayList<>();
        String query = "SELECT  * FROM history";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String type = cursor.getString(7);
                if (type.equals("place")) {
                    // Place columns are looked up by name, so this method does not depend on
                    // column positions.
                    int idColumn = cursor.getColumnIndex("id");
                    String placeId = cursor.getString(idColumn);

                    int nameColumn = cursor.getColumnIndex("placename");
                    String placeName = cursor.getString(nameColumn);

                    int fullNameColumn = cursor.getColumnIndex("placefullname");
                    String placeFullName = cursor.getString(fullNameColumn);

                    // Rebuilds the place with a nested HistoryLocation that holds only the id,
                    // matching the getLocation().getId() path that insertPlace reads; other
                    // location fields keep their defaults.
                    Hashtag place = new Hashtag();
                    HistoryLocation location = new HistoryLocation();
                    location.setId(placeId);
                    place.setPlaceName(placeName);
                    place.setPlaceFullName(placeFullName);
                    place.setLocation(location);
                    places.add(place);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return places;
    }

    /**
     * Each delete method returns the number of rows removed for its type, and 0 when none were
     * stored.
     */
    public int deleteUsers() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "type =?", new String[]{"user"});
    }

    public int deleteHashtags() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "type =?", new String[]{"hash"});
    }

    public int deletePlaces() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("history", "type =?", new String[]{"place"});
    }
}
