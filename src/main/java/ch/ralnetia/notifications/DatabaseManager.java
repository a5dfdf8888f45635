package ch.ralnetia.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * timedate, done and recurring are TEXT columns. Readers call getLong on the numeric strings and
 * compare done against the text 'true'.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "notifications";

	// Column names
	public static final String ID = "_id";

	public static final String COL_TITLE = "title";
	public static final String COL_MESSAGE = "message";
	public static final String COL_TIME = "time";
	public static final String COL_DATE = "date";
	public static final String COL_TIMEDATE = "timedate";
	public static final String COL_DONE = "done";
	public static final String COL_SETCLICK = "setclick";
	public static final String COL_ICON = "icon";
	public static final String COL_RECURRING = "recurring";

	// Database creation SQL statement
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME + " (" 
			+ ID + " integer primary key autoincrement, " 
			+ COL_TITLE + " TEXT NOT NULL,"
			+ COL_MESSAGE + " TEXT NOT NULL,"
			+ COL_TIME + " TEXT NOT NULL,"
			+ COL_DATE + " TEXT NOT NULL,"
			+ COL_TIMEDATE + " TEXT NOT NULL,"
			+ COL_DONE + " TEXT NOT NULL,"
			+ COL_SETCLICK + " TEXT NOT NULL,"
			+ COL_ICON + " INTEGER NOT NULL,"
			+ COL_RECURRING + " TEXT NOT NULL"
			+ ")";

	// Database - update this on changes of database so onUpgrade will be called accordingly
	private static final int DATABASE_VERSION = 5;

	/**
	 * Statement to drop the table
	 */
	private static final String CLASSES_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public DatabaseManager(Context context) {
		// The table name also serves as the database file name.
		super(context, TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Add the icon and recurring columns to databases older than version 5
		if (oldVersion < 5) {
			// Fresh installs create icon as INTEGER, while this upgrade path adds it as TEXT.
			Log.w(DatabaseManager.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

			String upgrade_1_to_2_sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN icon TEXT;";
			String upgrade_2_to_3_sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN recurring TEXT;";

			// Each statement has its own try, so a column that already exists is only logged and
			// the other one is still added. The version then moves to 5.
			try{
				database.execSQL(upgrade_1_to_2_sql);
			}
			catch (SQLiteException exception){
				Log.e(DatabaseManager.class.getName(), "Column already exists");
			}
			try{
				database.execSQL(upgrade_2_to_3_sql);
			}
			catch (SQLiteException exception){
				Log.e(DatabaseManager.class.getName(), "Column already exists");
			}
		}
	}

	/**
	 * Updates the rows of tableName that selection matches, as SQLiteDatabase.update does, and
	 * returns how many were changed.
	 */
	public int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
		return getWritableDatabase().update(tableName, values, selection, selectionArgs);
	}
}
