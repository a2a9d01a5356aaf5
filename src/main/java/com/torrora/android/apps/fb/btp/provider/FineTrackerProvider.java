/*
 * Exposes the FINE_TRACKER SQLite table as a content provider with a collection URI ".../ft" and a
 * single-row URI ".../ft/<number>". A UriMatcher built once in the static block maps each incoming
 * URI to FT or FT_ID. Each data method switches on that code, and the row form adds an _id
 * condition, ANDed with any caller selection for delete and update. onCreate opens the one
 * writable database held in db, which every other method uses. Insert, delete and update notify
 * observers, and query registers its cursor on the requested URI so those notifications reach it.
 */
package com.torrora.android.apps.fb.btp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class FineTrackerProvider extends ContentProvider{
	
	/**
	 * URIs under this authority are routed here; URL appends the "ft" path that the matcher
	 * recognises.
	 */
	public static final String AUTHORITY = "com.torrora.android.apps.fb.btp.provider.finetrackerprovider";

	public static final String URL = "content://" + AUTHORITY + "/ft";
	public static final Uri CONTENT_URI = Uri.parse(URL);
	/**
	 * Parses the same string as CONTENT_URI, so the two URIs are equal.
	 */
	public static final Uri CONTENT_FILTER_URI = Uri.parse(URL);

	public static final String _ID = "_id";
	public static final String TIME_STAMP = "TIME_STAMP";
	public static final String NEW_REG1 = "NEW_REG1";
	public static final String NEW_REG2 = "NEW_REG2";
	public static final String NEW_REG3 = "NEW_REG3";
	public static final String NEW_REG4 = "NEW_REG4";
	public static final String OLD_REG1 = "OLD_REG1";
	public static final String OLD_REG2 = "OLD_REG2";
	public static final String IS_OLD_NUM = "IS_OLD_NUM";
	public static final String REMARKS = "REMARKS";
	
	
	/**
	 * Lists every column constant above, in table order, for callers that want all columns.
	 */
	public static final String[] FINE_TRACKER_PROJECTION = new String[] { _ID, TIME_STAMP, NEW_REG1, NEW_REG2, NEW_REG3, NEW_REG4, OLD_REG1, OLD_REG2, IS_OLD_NUM, REMARKS };
	
	/**
	 * Has a single placeholder, so the caller passes the row id as the only selectionArgs entry.
	 */
	public static final String SELECTION_ID_BASED = 
		_ID + " = ? ";
	
	static final int FT = 1;
	static final int FT_ID = 2;
	static final UriMatcher uriMatcher;
	static{
		// Unknown URIs get NO_MATCH, which sends each method to its default branch; the "#"
		// wildcard matches only a numeric segment, so "ft/12" is FT_ID and "ft/abc" matches
		// nothing.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "ft", FT);
		uriMatcher.addURI(AUTHORITY, "ft/#", FT_ID);
	}
	
	/**
	 * Column-name map handed to the query builder for collection queries.
	 */
	private static HashMap<String, String> FT_PROJECTION_MAP;


	@Override
	public String getType(Uri uri) {
		// The "dir" type describes the collection and the "item" type one row; an unmatched URI
		// yields null.
		switch (uriMatcher.match(uri)){
	      case FT:
	         return "vnd.android.cursor.dir/" + AUTHORITY + 
	         	"/ft";
	      case FT_ID:
	         return "vnd.android.cursor.item/" + AUTHORITY + 
	         	"/ft";
	      default:
	         return null;
	      }
	}
	
	private SQLiteDatabase db;
	
	@Override
	public boolean onCreate() {
		BTPSQLiteHelper dbHelper = new BTPSQLiteHelper(getContext());
		db = dbHelper.getWritableDatabase();
		// Returning false reports a failed startup when no database could be opened.
		return db != null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 test turns into an
		// exception; rowID 7 yields ".../ft/7".
		long rowID = db.insert("FINE_TRACKER", "", values);
		
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("FINE_TRACKER"); 
		switch (uriMatcher.match(uri)) {
		case FT:
			qb.setProjectionMap(FT_PROJECTION_MAP);
			break;
		case FT_ID:
			// Segment 1 is the number after "ft", so "ft/12" adds "_id=12"; the "#" pattern
			// guarantees it is digits.
			qb.appendWhere( _ID + "=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null or empty sortOrder falls back to the newest TIME_STAMP first.
		sortOrder = TextUtils.isEmpty(sortOrder) ? TIME_STAMP + " DESC" : sortOrder;
		Cursor c = qb.query(db, projection, selection, selectionArgs, 
				null, null, sortOrder);
		/**
		* register to watch a content URI for changes
		*/
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)){
		case FT:
			count = db.delete("FINE_TRACKER",
					selection, 
					selectionArgs);
			break;
		case FT_ID:
			// For "ft/5" with selection "REMARKS = ?", the clause becomes "_id = 5 AND (REMARKS =
			// ?)"; the parentheses stop an OR in the caller's selection from escaping the id
			// limit.
			String id = uri.getPathSegments().get(1);
			count = db.delete("FINE_TRACKER",
					_ID +  " = " + id + 
					(!TextUtils.isEmpty(selection) ? 
							" AND (" + 
							selection + ')' : 
								""), 
								selectionArgs);
			break;
		default: 
			throw new IllegalArgumentException(
					"Unknown URI " + uri);
		}
		// Observers of the requested URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		int count = 0;

		switch (uriMatcher.match(uri)){
		case FT:
			count = db.update(
					"FINE_TRACKER",
					values, 
					selection,
					selectionArgs);
			break;
		case FT_ID:
			// Builds the same id-plus-selection clause as delete; count is the number of rows
			// changed.
			count = db.update(
					"FINE_TRACKER",
					values, 
					_ID + " = " + uri.getPathSegments().get(1) + 
					(!TextUtils.isEmpty(selection) ? 
							" AND (" + 
							selection + ')' : 
								""), 
							selectionArgs);
			break;
		default: 
			throw new IllegalArgumentException(
					"Unknown URI " + uri );
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
