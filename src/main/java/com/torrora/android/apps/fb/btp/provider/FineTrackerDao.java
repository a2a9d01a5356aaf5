package com.torrora.android.apps.fb.btp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torrora.android.apps.fb.btp.provider.BTPSQLiteHelper.DB_CONSTANTS;

import java.util.ArrayList;
import java.util.List;

/**
 * This class exposes methods which are useful for DB operations
 */
public class FineTrackerDao {

	private static String TAG = "FineTrackerDao";
	
	private Context context = null;
	
	public FineTrackerDao(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the FineTrackerObj with the given id
	 * @param id
	 * @return the matching object, or null if none
	 */
	public FineTrackerObj getFineTrackerById(long id) {
		FineTrackerObj fineTrackerObj = null;
		Cursor cursor = context.getContentResolver().query(
				FineTrackerProvider.CONTENT_URI,
				FineTrackerProvider.FINE_TRACKER_PROJECTION,
				DB_CONSTANTS.CLMN_FT_ID + "=?", new String[] { String.valueOf(id)},
				null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			fineTrackerObj = cursorToFineTrackerObj(cursor);
		} else {
			Log.d(TAG, "No entry for id " + id);
		}
		if (cursor != null) {
			cursor.close();
		}
		return fineTrackerObj;
	}

	/**
	 * Returns all the fine tracker objects
	 * 
	 * @return List<FineTrackerObj>
	 */
	public List<FineTrackerObj> getAllFineTrackerObjs() {
		List<FineTrackerObj> finetrackerList = new ArrayList<FineTrackerObj>();
		Cursor cursor = context.getContentResolver()
				.query(FineTrackerProvider.CONTENT_URI,
						FineTrackerProvider.FINE_TRACKER_PROJECTION, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int count = 0;
			cursor.moveToFirst();
			count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				finetrackerList.add(cursorToFineTrackerObj(cursor));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return finetrackerList;
	}
	
	
	/**
	 * Saves the finetrackerObj
	 * 
	 * @param ftObj
	 * @return {@link FineTrackerObj}
	 */
	public FineTrackerObj insert(FineTrackerObj ftObj) {

		// Container
		ContentValues values = new ContentValues();
		// Inserting time stamp
		values.put(DB_CONSTANTS.CLMN_FT_TIME_STAMP, ftObj.getTimeStamp());
		// Inserting reg numbers
		values.put(DB_CONSTANTS.CLMN_FT_NEW_REG1, ftObj.getNewReg1());
		values.put(DB_CONSTANTS.CLMN_FT_NEW_REG2, ftObj.getNewReg2());
		values.put(DB_CONSTANTS.CLMN_FT_NEW_REG3, ftObj.getNewReg3());
		values.put(DB_CONSTANTS.CLMN_FT_NEW_REG4, ftObj.getNewReg4());
		//Storing old reg number
		values.put(DB_CONSTANTS.CLMN_FT_OLD_REG1, ftObj.getOldReg1());
		values.put(DB_CONSTANTS.CLMN_FT_OLD_REG2, ftObj.getOldReg2());
		//is Old number, accordingly check for old or new reg number
		values.put(DB_CONSTANTS.CLMN_FT_IS_OLD_NUM, ftObj.isOldNum());
		//Storing notes if any
		values.put(DB_CONSTANTS.CLMN_FT_REMARKS, ftObj.getRemarks());
		
		Uri newFTId = context.getContentResolver().insert(
				FineTrackerProvider.CONTENT_URI, values);

		Cursor cursor = context.getContentResolver().query(newFTId,
				FineTrackerProvider.FINE_TRACKER_PROJECTION, null, null, null);

		cursor.moveToFirst();
		ftObj = cursorToFineTrackerObj(cursor);
		cursor.close();
		return ftObj;
	}

	
	
	/**
	 * Maps the cursor to the {@link FineTrackerObj}.
	 * 
	 * @param cursor
	 * @return the mapped object
	 */
	private FineTrackerObj cursorToFineTrackerObj(Cursor cursor) {
		FineTrackerObj ftObj = new FineTrackerObj();
		ftObj.setFineTrackerId(cursor.getLong(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_ID)));
		ftObj.setNewReg1(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_NEW_REG1)));
		ftObj.setNewReg2(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_NEW_REG2)));
		ftObj.setNewReg3(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_NEW_REG3)));
		ftObj.setNewReg4(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_NEW_REG4)));
		ftObj.setOldReg1(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_OLD_REG1)));
		ftObj.setOldReg2(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_OLD_REG2)));
		ftObj.setRemarks(cursor.getString(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_REMARKS)));
		// Any nonzero stored value counts as true, e.g. 1 gives true and 0 gives false.
		ftObj.setOldNum((cursor.getInt(cursor.getColumnIndex(DB_CONSTANTS.CLMN_FT_IS_OLD_NUM)) > 0));
		ftObj.setTimeStamp(cursor.getLong(cursor
				.getColumnIndex(DB_CONSTANTS.CLMN_FT_TIME_STAMP)));
		
		return ftObj;
	}

}
