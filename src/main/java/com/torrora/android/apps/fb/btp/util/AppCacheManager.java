/*
 * Caches Facebook page posts in a private app file using Java serialization. saveFBObject copies
 * the page's request strings, its phone number and up to 100 posts that are not system broadcasts
 * into a SerializableFBPage and writes it. loadSavedFBObject reads that object back and adds its
 * posts to a page the caller supplies. clearCache deletes the file.
 */
package com.torrora.android.apps.fb.btp.util;

import android.content.Context;
import android.util.Log;

import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;
import com.torrora.android.apps.fb.btp.pojos.SerializableFBPage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppCacheManager {

	private static final String TAG = "TAG";
	private static String FBPAGE_CACHE_FILE_NAME = "btptraffupdates.data";
	private final Context context;

	public AppCacheManager(Context context) {
		this.context = context;
	}

	public void saveFBObject(FBPage fbPage) {
		Log.d(TAG, "saveFBObject - Entering");
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {

			SerializableFBPage tmp = new SerializableFBPage();
			tmp.setLoadMoreReqString(fbPage.getLoadMoreReqString());
			tmp.setPhoneNumber(fbPage.getPhoneNumber());
			tmp.setRefreshPostsReqString(fbPage.getRefreshPostsReqString());
			int counter = 0;
			for (FBPagePost post : fbPage.getFBPagePosts()) {
				// counter only counts saved posts, so at most 100 are kept; skipped broadcast
				// posts do not count.
				if (counter > 99) {
					break;
				}

				if (!post.isSystemBroadCast()) {
					tmp.putFBPagePost(post);
					counter++;
				}
			}
			// If no posts qualify, nothing is written and any existing cache file stays as it was.
			if (tmp.getFBPagePosts().size() > 0) {

				// MODE_PRIVATE truncates the existing file, so each save replaces the previous
				// cache.
				fos = context.openFileOutput(FBPAGE_CACHE_FILE_NAME,
						Context.MODE_PRIVATE);
				os = new ObjectOutputStream(fos);
				os.writeObject(tmp);
			} else {
				Log.d(TAG, "saveFBObject - No posts to save");
			}
			Log.d(TAG, "saveFBObject - save complete");

		} catch (Exception e) {
			Log.d(TAG, "saveFBObject - Unable to save fb object " + e.getMessage());
		} finally {
			// Errors on close are ignored, so a failed close never reaches the caller.
			try {
				if (os != null)
					os.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
		Log.d(TAG, "saveFBObject - Exiting");
	}

	public void loadSavedFBObject(FBPage fbPage) {
		Log.d(TAG, "loadSavedFBObject - Entering");
		FileInputStream fis = null;
		ObjectInputStream is = null;
		try {
			// When no cache file exists, the open fails, the exception is logged, and the caller's
			// page is left unchanged.
			fis = context.openFileInput(FBPAGE_CACHE_FILE_NAME);
			is = new ObjectInputStream(fis);
			SerializableFBPage tmpFBPage = (SerializableFBPage) is
					.readObject();
			if (tmpFBPage != null) {
				// Only posts are restored; the request strings and phone number stored by
				// saveFBObject are not copied back.
				for (FBPagePost post : tmpFBPage.getFBPagePosts()) {
					fbPage.putFBPagePost(post);
				}
			}
			Log.d(TAG, "loadSavedFBObject - object loaded");
		} catch (Exception e) {
			Log.d(TAG, "loadSavedFBObject - Unable to load saved fb object " + e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
		Log.d(TAG, "loadSavedFBObject - Exiting");
	}

	public void clearCache() {
		Log.d(TAG, "clearCache - Entering");
		try {
			context.deleteFile(FBPAGE_CACHE_FILE_NAME);
		} catch (Exception e) {
			Log.d(TAG, "clearCache - Exception" + e.getMessage());
		}
		Log.d(TAG, "clearCache - Exiting");
	}
}
