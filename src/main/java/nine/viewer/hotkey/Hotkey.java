/*
 * Holds one hotkey: a key value with shift, ctrl, meta and alt flags, an optional command, a
 * display label, and placement fields (os, group, skin, position). It builds display text from
 * these fields, converts to and from a Bundle with matching keys, and stores rows in SQLite
 * through the nested DB helper. DB is a process-wide singleton whose static database handle is
 * opened by GetInstance. Its add, update, delete and query methods all use that handle, so
 * GetInstance must run first, and again after CloseDB.
 */
package nine.viewer.hotkey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Hotkey {

    /**
     * Defaults to the creation time in milliseconds. DB rows are matched on this id.
     */
    long id = System.currentTimeMillis();
    String command = "", icon = "", label = "", group = "";
    int value = 0, position = 0, skin = 0, os = 0;
    boolean executeCmd = false, lockMod = false;
    boolean alt = false, meta = false, ctrl = false, shift = false;

    public Hotkey() {
    }

    public void set(int os, String group, int skin, int position) {
        this.os = os;
        this.group = group;
        this.skin = skin;
        this.position = position;
    }

    public long getID() {
        return id;
    }

    /**
     * Falls back to the text from toString when no label is set.
     */
    public String getLabel() {
        return label.isEmpty() ? toString() : label;
    }

    @Override
    public String toString() {
        // A non-empty command takes precedence over the key description.
        if (!command.isEmpty())
            return command;
        return GetEmptyLabel(shift, ctrl, meta, alt, value);
    }

    /**
     * Joins the set modifier labels with " + " and appends the key text. Position 0 with a prefix
     * longer than a bare separator drops the trailing " + " and the key name, leaving only the
     * modifiers. The last position prints the raw value, so 31 becomes "0x1F". Any other position
     * uses KEY_NAMES at that index.
     */
    public static String GetEmptyLabel(boolean shift, boolean ctrl, boolean meta, boolean alt, int value) {
        String key, pref = "";
        pref += shift ? ModPref.ShiftLabel + " + "  : "";
        pref += ctrl ? ModPref.CtrlLabel + " + " : "";
        pref += meta ? ModPref.MetaLabel + " + " : "";
        pref += alt ? ModPref.AltLabel + " + " : "";
        int positionKey = KeyManager.GetPositionByValue(value);
        if (positionKey == 0 && pref.length() > 3) {
            pref = pref.substring(0, pref.length() - 3);
            key = "";
        } else {
            key = positionKey == KeyManager.KEY_NAMES.length - 1 ? "0x" + Integer.toHexString(value).toUpperCase() : KeyManager.KEY_NAMES[positionKey];
        }
        return pref + key;
    }

    /**
     * SQLiteOpenHelper for the HOTKEY table, with one column per Hotkey field. Booleans are stored
     * as the integers 1 and 0.
     */
    public static class DB extends SQLiteOpenHelper {

        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "HOTKEY_DB";
        private static final String DB_TABLE = "HOTKEY";
        private static final String KEY_ID = "KEY_ID";
        private static final String KEY_OS = "KEY_OS";
        private static final String KEY_GROUP = "KEY_GROUP";
        private static final String KEY_SKIN = "KEY_SKIN";
        private static final String KEY_LABEL = "KEY_LABEL";
        private static final String KEY_ICON = "KEY_ICON";
        private static final String KEY_POSITION = "KEY_POSITION";
        private static final String KEY_SHIFT = "KEY_SHIFT";
        private static final String KEY_CTRL = "KEY_CTRL";
        private static final String KEY_ALT = "KEY_ALT";
        private static final String KEY_META = "KEY_META";
        private static final String KEY_LOCK = "KEY_LOCK";
        private static final String KEY_VALUE = "KEY_VALUE";
        private static final String KEY_EXECUTE = "KEY_EXECUTE";
        private static final String KEY_COMMAND = "KEY_COMMAND";

        /**
         * Shared by every instance; GetInstance opens it lazily and CloseDB clears it.
         */
        private static SQLiteDatabase db;
        private static DB mInstance;

        public static DB GetInstance(Context context) {
            // Builds the helper on the application context rather than the caller's.
            if (mInstance == null) mInstance = new DB(context.getApplicationContext());
            if (db == null) db = mInstance.getWritableDatabase();
            return mInstance;
        }

        /** Clears db as well, so the next GetInstance opens it again. */
        public static void CloseDB() {
            if (db != null) db.close();
            db = null;
        }

        public DB(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_TABLE = "CREATE TABLE " + DB_TABLE + "("
                    + KEY_ID + " LONG PRIMARY KEY,"
                    + KEY_OS + " INTEGER,"
                    + KEY_GROUP + " TEXT,"
                    + KEY_SKIN + " INTEGER,"
                    + KEY_LABEL + " TEXT,"
                    + KEY_ICON + " TEXT,"
                    + KEY_POSITION + " INTEGER,"
                    + KEY_SHIFT + " INTEGER,"
                    + KEY_CTRL + " INTEGER,"
                    + KEY_ALT + " INTEGER,"
                    + KEY_META + " INTEGER,"
                    + KEY_LOCK + " INTEGER,"
                    + KEY_VALUE + " INTEGER,"
                    + KEY_EXECUTE + " INTEGER,"
                    + KEY_COMMAND + " TEXT)";
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it, discarding the stored hotkeys.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }

        /**
         * Appending "" turns a null string field into the text "null" instead of SQL NULL.
         * ContentValues stores booleans as 1 or 0, which getValues reads back with == 1.
         */
        private ContentValues setValues(Hotkey key) {
            ContentValues values = new ContentValues();
            values.put(KEY_ID, key.id);
            values.put(KEY_OS, key.os);
            values.put(KEY_GROUP, key.group + "");
            values.put(KEY_SKIN, key.skin);
            values.put(KEY_LABEL, key.label + "");
            values.put(KEY_ICON, key.icon + "");
            values.put(KEY_POSITION, key.position);
            values.put(KEY_SHIFT, key.shift);
            values.put(KEY_CTRL, key.ctrl);
            values.put(KEY_ALT, key.alt);
            values.put(KEY_META, key.meta);
            values.put(KEY_LOCK, key.lockMod);
            values.put(KEY_VALUE, key.value);
            values.put(KEY_EXECUTE, key.executeCmd);
            values.put(KEY_COMMAND, key.command + "");
            return values;
        }

        /**
         * Matches columns by name rather than index, so it works with SELECT * in any column order
         * and ignores unknown columns. Fields without a column keep the Hotkey defaults. A NULL
         * text column comes back as "null" because of the "" append.
         */
        private Hotkey getValues(Cursor cursor) {
            Hotkey key = new Hotkey();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                switch (cursor.getColumnName(i)) {
                    case KEY_ID:
                        key.id = cursor.getLong(i);
                        break;
                    case KEY_OS:
                        key.os = cursor.getInt(i);
                        break;
                    case KEY_GROUP:
                        key.group = cursor.getString(i) + "";
                        break;
                    case KEY_SKIN:
                        key.skin = cursor.getInt(i);
                        break;
                    case KEY_LABEL:
                        key.label = cursor.getString(i) + "";
                        break;
                    case KEY_ICON:
                        key.icon = cursor.getString(i) + "";
                        break;
                    case KEY_POSITION:
                        key.position = cursor.getInt(i);
                        break;
                    case KEY_SHIFT:
                        key.shift = cursor.getInt(i) == 1;
                        break;
                    case KEY_CTRL:
                        key.ctrl = cursor.getInt(i) == 1;
                        break;
                    case KEY_META:
                        key.meta = cursor.getInt(i) == 1;
                        break;
                    case KEY_ALT:
                        key.alt = cursor.getInt(i) == 1;
                        break;
                    case KEY_LOCK:
                        key.lockMod = cursor.getInt(i) == 1;
                        break;
                    case KEY_VALUE:
                        key.value = cursor.getInt(i);
                        break;
                    case KEY_EXECUTE:
                        key.executeCmd = cursor.getInt(i) == 1;
                        break;
                    case KEY_COMMAND:
                        key.command = cursor.getString(i) + "";
                        break;
                }
            }
            return key;
        }

        public long add(Hotkey key) {
            ContentValues values = setValues(key);
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure, for example when
            // KEY_ID is a duplicate.
            return db.insert(DB_TABLE, null, values);
        }

        /**
         * Rewrites every column of the row whose KEY_ID equals key.id. Returns the number of rows
         * changed, which is 0 when no such row exists.
         */
        public int update(Hotkey key) {
            ContentValues values = setValues(key);
            return db.update(DB_TABLE, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(key.id)});
        }

        public int delete(long id) {
            return db.delete(DB_TABLE, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        }

        /**
         * Runs a full get and keeps only whether a row came back.
         */
        public boolean contain(long id) {
            return get(id) != null;
        }

        public Hotkey get(long id) {
            // Only the first matching row is read, and the result is null when there is none. The
            // cursor is closed before returning.
            String selectQuery = "SELECT  * FROM " + DB_TABLE + " WHERE " + KEY_ID + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
            Hotkey key = null;
            if (cursor.moveToFirst()) {
                key = getValues(cursor);
            }
            cursor.close();
            return key;
        }

        public List<Hotkey> getAll() {
            List<Hotkey> list = new ArrayList<>();
            String selectQuery = "SELECT  * FROM " + DB_TABLE;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(getValues(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Deletes row by row, using ids from a full read, with one DELETE per hotkey.
         */
        public void clear() {
            for (Hotkey key : getAll()) {
                delete(key.id);
            }
        }

        /**
         * The os text is bound as a query argument and compared with the integer KEY_OS column.
         */
        public List<Hotkey> filter(String os) {
            List<Hotkey> list = new ArrayList<>();
            String query = "SELECT  * FROM " + DB_TABLE + " WHERE " + KEY_OS + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(os)});
            if (cursor.moveToFirst()) {
                do {
                    list.add(getValues(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Counts by loading every row into a cursor and reading its size.
         */
        public int getCount() {
            String countQuery = "SELECT  * FROM " + DB_TABLE;
            Cursor cursor = db.rawQuery(countQuery, null);
            int cnt = cursor.getCount();
            cursor.close();
            return cnt;
        }

    }

    /**
     * The keys mirror the field names, and loadBundle reads the same keys.
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putLong("id", this.id);
        data.putInt("os", this.os);
        data.putString("group", this.group);
        data.putInt("skin", this.skin);
        data.putString("label", this.label);
        data.putString("icon", this.icon);
        data.putInt("position", this.position);
        data.putBoolean("shift", this.shift);
        data.putBoolean("ctrl", this.ctrl);
        data.putBoolean("meta", this.meta);
        data.putBoolean("alt", this.alt);
        data.putInt("value", this.value);
        data.putString("command", this.command);
        data.putBoolean("lockMod", this.lockMod);
        data.putBoolean("executeCmd", this.executeCmd);
        return data;
    }

    /**
     * Overwrites every field, including id. Absent keys give the Bundle defaults: 0, false, or
     * null for strings.
     */
    public void loadBundle(Bundle data) {
        this.id = data.getLong("id");
        this.os = data.getInt("os");
        this.group = data.getString("group");
        this.skin = data.getInt("skin");
        this.label = data.getString("label");
        this.icon = data.getString("icon");
        this.position = data.getInt("position");
        this.shift = data.getBoolean("shift");
        this.ctrl = data.getBoolean("ctrl");
        this.meta = data.getBoolean("meta");
        this.alt = data.getBoolean("alt");
        this.value = data.getInt("value");
        this.command = data.getString("command");
        this.lockMod = data.getBoolean("lockMod");
        this.executeCmd = data.getBoolean("executeCmd");
    }


}
