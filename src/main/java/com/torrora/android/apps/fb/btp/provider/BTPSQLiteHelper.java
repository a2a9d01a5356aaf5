/*
 * Opens the app's SQLite database at version 1 and creates its single fine-tracker table when the
 * database is first created. DB_CONSTANTS keeps the database name, version, table and column names
 * together with the CREATE TABLE statement built from them, so other code can use the same names.
 * An upgrade call makes no schema change.
 */
package com.torrora.android.apps.fb.btp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class BTPSQLiteHelper extends SQLiteOpenHelper {

	private String TAG = "BTPSQLiteHelper";

	public BTPSQLiteHelper(Context context) {
		// SQLiteOpenHelper opens or creates the file lazily on the first getReadableDatabase or
		// getWritableDatabase call, not in this constructor.
		super(context, DB_CONSTANTS.DB_NAME, null, DB_CONSTANTS.DB_VERSION);
		Log.d(TAG, "DB created");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An exception is logged and thrown on, so the database is not marked as created and
		// onCreate runs again at the next open.
		try {
			Log.d(TAG, "Creating CREATE_TBL_FINE_TRACKER table");
			db.execSQL(DB_CONSTANTS.CREATE_TBL_FINE_TRACKER);
		} catch (Exception e) {
			Log.d(TAG, "Error while creating tables. Execp : " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Empty, so opening with a higher DB_VERSION leaves the existing table and its rows as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public final class DB_CONSTANTS {

		public static final int DB_VERSION = 1;

		public static final String DB_NAME = "torrora_btp.db";

		public static final String TBL_FINE_TRACKER = "FINE_TRACKER";

		/**
		 * Uses BaseColumns._ID, the id column name Android's cursor adapters look for.
		 */
		public static final String CLMN_FT_ID = BaseColumns._ID;

		public static final String CLMN_FT_TIME_STAMP = "TIME_STAMP";

		public static final String CLMN_FT_NEW_REG1 = "NEW_REG1";

		public static final String CLMN_FT_NEW_REG2 = "NEW_REG2";

		public static final String CLMN_FT_NEW_REG3 = "NEW_REG3";

		public static final String CLMN_FT_NEW_REG4 = "NEW_REG4";

		public static final String CLMN_FT_OLD_REG1 = "OLD_REG1";

		public static final String CLMN_FT_OLD_REG2 = "OLD_REG2";

		public static final String CLMN_FT_REMARKS = "REMARKS";

		/**
		 * Declared BOOLEAN, which SQLite gives numeric affinity, so a Java boolean is stored as 1
		 * or 0.
		 */
		public static final String CLMN_FT_IS_OLD_NUM = "IS_OLD_NUM";

		public static final String CREATE_TBL_FINE_TRACKER = "CREATE TABLE "
				+ TBL_FINE_TRACKER + " (" + CLMN_FT_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CLMN_FT_TIME_STAMP
				+ " INTEGER NOT NULL, " + CLMN_FT_NEW_REG1 + " TEXT, "
				+ CLMN_FT_NEW_REG2 + " TEXT, " + CLMN_FT_NEW_REG3 + " TEXT, "
				+ CLMN_FT_NEW_REG4 + " TEXT, " + CLMN_FT_OLD_REG1 + " TEXT, "
				+ CLMN_FT_OLD_REG2 + " TEXT, " + CLMN_FT_IS_OLD_NUM
				+ " BOOLEAN, " + CLMN_FT_REMARKS + " TEXT); ";
	}

}
