/*
 * Holds one saved connection (id, OS code, address, password, label, port, user name) and converts
 * it to and from a Bundle with matching keys. The nested DB stores these in one SQLite table with
 * id as the primary key. Every query method goes through a static database handle that
 * DB.getInstance opens, so getInstance must be called first. closeDB drops the handle, and the
 * next getInstance reopens it.
 */
package nine.viewer.pc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Profile
{
  /**
   * OS codes, stored in the OS column and in Bundles under "os".
   */
  public static final int OS_WIN = 0;
  public static final int OS_MAC = 1;
  public static final int OS_LINUX = 2;
  public static final int OS_UNKNOWN = 3;

  public static final int OS_NEAR = -1;
  /**
   * The creation time in milliseconds becomes the database primary key. Two profiles created in
   * the same millisecond share an id, and adding the second one makes db.insert return -1.
   */
  long id = System.currentTimeMillis();
  /**
   * This stays OS_NEAR until set, rather than any real OS constant.
   */
  int os = OS_NEAR;
  String ip = "";
  String pass = "";
  String label = "";
  String port = "";
  String username = "";

  /**
   * Uses the address when the label is null or empty.
   */
  public String getName()
  {
    if ((this.label == null) || (this.label.length() == 0)) {
      return "" + this.ip;
    }
    return this.label;
  }

  public int getOS()
  {
    return this.os;
  }

  public Bundle toBundle()
  {
    Bundle arg = new Bundle();
    arg.putLong("id", this.id);
    arg.putInt("os", this.os);
    arg.putString("ip", this.ip);
    arg.putString("pass", this.pass);
    arg.putString("label", this.label);
    arg.putString("port", this.port);
    arg.putString("username", this.username);
    return arg;
  }

  /**
   * Bundle getters fill in absent keys: id 0, os 0 (OS_WIN) and null strings. These differ from
   * the field initialisers.
   */
  public void loadBundle(Bundle arg) {
    this.id = arg.getLong("id");
    this.os = arg.getInt("os");
    this.ip = arg.getString("ip");
    this.pass = arg.getString("pass");
    this.label = arg.getString("label");
    this.port = arg.getString("port");
    this.username = arg.getString("username");
  }

  public static class DB extends SQLiteOpenHelper
  {
    /**
     * Raising this runs onUpgrade, which drops and recreates the table and discards every saved
     * profile.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "PC_DB";
    private static final String DB_TABLE = "PROFILE";
    private static final String KEY_ID = "ID";
    private static final String KEY_OS = "OS";
    public static final String KEY_IP = "IP";
    public static final String KEY_PASS = "PASS";
    private static final String KEY_LABEL = "LABEL";
    private static final String KEY_PORT = "PORT";
    private static final String KEY_USERNAME = "USERNAME";
    /**
     * Shared by all query methods. getInstance sets it and closeDB clears it.
     */
    private static SQLiteDatabase db;
    private static DB mInstance;

    public static void closeDB()
    {
      if (db != null) {
        db.close();
      }
      // Cleared, so the next getInstance opens it again.
      db = null;
    }

    /**
     * Keeps the application context so the singleton holds no Activity. After closeDB, the same
     * helper is reused and only the database is reopened.
     */
    public static DB getInstance(Context ctx) {
      if (mInstance == null) {
        mInstance = new DB(ctx.getApplicationContext());
      }
      if (db == null) {
        db = mInstance.getWritableDatabase();
      }
      return mInstance;
    }

    public DB(Context context)
    {
      super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
      String CREATE_TABLE = "CREATE TABLE PROFILE(ID INTEGER PRIMARY KEY,OS INTEGER,IP TEXT,PASS TEXT,LABEL TEXT,PORT TEXT,USERNAME TEXT)";
      db.execSQL(CREATE_TABLE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      db.execSQL("DROP TABLE IF EXISTS PROFILE");

      onCreate(db);
    }

    private ContentValues setValues(Profile profile) {
      ContentValues values = new ContentValues();
      values.put(KEY_ID, profile.id);
      values.put(KEY_OS, profile.os);
      values.put(KEY_IP, profile.ip);
      values.put(KEY_PASS, profile.pass);
      values.put(KEY_LABEL, profile.label);
      values.put(KEY_PORT, profile.port);
      values.put(KEY_USERNAME, profile.username);
      return values;
    }

    /**
     * Matches columns by name, so the column order of SELECT * does not matter. Unknown columns
     * are skipped.
     */
    private Profile getValues(Cursor cursor)
    {
      Profile profile = new Profile();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        switch (cursor.getColumnName(i)) {
          case KEY_ID:
            profile.id = cursor.getLong(i);
            break;
          case KEY_OS:
            profile.os = cursor.getInt(i);
            break;
          case KEY_IP:
            profile.ip = ("" + cursor.getString(i));
            break;
          case KEY_PASS:
            profile.pass = ("" + cursor.getString(i));
            break;
          case KEY_LABEL:
            profile.label = ("" + cursor.getString(i));
            break;
          case KEY_PORT:
            profile.port = ("" + cursor.getString(i));
            break;
          case KEY_USERNAME:
            profile.username = ("" + cursor.getString(i));
        }
      }
      return profile;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example on a duplicate ID.
     */
    public long add(Profile profile)
    {
      ContentValues values = setValues(profile);

      return db.insert("PROFILE", null, values);
    }

    /**
     * Matches by id and returns the number of rows changed, which is 0 when that id is not stored.
     */
    public int update(Profile profile) {
      ContentValues values = setValues(profile);

      return db.update("PROFILE", values, "ID = ?", new String[]{String.valueOf(profile.id)});
    }

    public int delete(long id)
    {
      return db.delete("PROFILE", "ID = ?", new String[]{String.valueOf(id)});
    }

    public boolean contain(String ip) {
      return get(ip) != null;
    }

    /**
     * If several rows share the address, only the first row returned is used. Returns null when
     * there is none.
     */
    public Profile get(String ip)
    {
      String selectQuery = "SELECT  * FROM PROFILE WHERE IP = ?";
      Cursor cursor = db.rawQuery(selectQuery, new String[]{ip});
      Profile profile = null;
      if (cursor.moveToFirst()) {
        profile = getValues(cursor);
      }
      cursor.close();

      return profile;
    }

    public Profile get(long id)
    {
      String selectQuery = "SELECT  * FROM PROFILE WHERE ID = ?";
      Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + id});
      Profile profile = null;
      if (cursor.moveToFirst()) {
        profile = getValues(cursor);
      }
      cursor.close();

      return profile;
    }

    public List<Profile> getAll()
    {
      List<Profile> profiles = new ArrayList<>();

      String selectQuery = "SELECT  * FROM PROFILE";
      Cursor cursor = db.rawQuery(selectQuery, null);
      if (cursor.moveToFirst()) {
        do {
          profiles.add(getValues(cursor));
        }
        while (cursor.moveToNext());
      }
      cursor.close();

      return profiles;
    }

    /**
     * key is placed straight into the SQL as a column name, so it must be one of the column
     * constants such as KEY_IP. Only value is bound as a parameter.
     */
    public List<Profile> filter(String key, String value)
    {
      List<Profile> profiles = new ArrayList<>();

      String selectQuery = "SELECT  * FROM PROFILE WHERE " + key + " = ?";
      Cursor cursor = db.rawQuery(selectQuery, new String[]{value});

      if (cursor.moveToFirst()) {
        do {
          profiles.add(getValues(cursor));
        }
        while (cursor.moveToNext());
      }
      cursor.close();

      return profiles;
    }

    /**
     * Counts rows by loading all of them into a cursor.
     */
    public int getCount()
    {
      String countQuery = "SELECT  * FROM PROFILE";
      Cursor cursor = db.rawQuery(countQuery, null);
      int count = cursor.getCount();
      cursor.close();

      return count;
    }
  }
}
