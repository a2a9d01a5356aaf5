package com.torrora.android.apps.fb.btp.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Singleton class holds the page posts and related data
 */
public class FBPage implements Serializable {

	/**
	 * Shared instance, created on the first call to getInstance.
	 */
	private static FBPage fbPage = null;

	private List<FBPagePost> fbPagePosts = new ArrayList<FBPagePost>();

	private String loadMoreReqString = null;

	private String refreshPostsReqString = null;

	private String phoneNumber = null;

	protected FBPage() {

	}

	public List<FBPagePost> getFBPagePosts() {
		return fbPagePosts;
	}

	/**
	 * A post with the same id is removed and the new one appended, so the replacement moves to the
	 * end of the list. Call sortPosts afterwards to restore the order.
	 */
	public void putFBPagePost(FBPagePost fbPagePost) {
		if (this.fbPagePosts.contains(fbPagePost)) {
			this.fbPagePosts.remove(fbPagePost);
		}
		this.fbPagePosts.add(fbPagePost);
	}

	public String getLoadMoreReqString() {
		return loadMoreReqString;
	}

	public void setLoadMoreReqString(String loadMoreReqString) {
		this.loadMoreReqString = loadMoreReqString;
	}

	public String getRefreshPostsReqString() {
		return refreshPostsReqString;
	}

	public void setRefreshPostsReqString(String refreshPostsReqString) {
		this.refreshPostsReqString = refreshPostsReqString;
	}

	/**
	 * Orders by created time, newest first.
	 */
	public void sortPosts() {
		Collections.sort(this.fbPagePosts, FBPagePost.Comparators.NEWEST_FIRST);
	}

	/**
	 * Returns the posts created within the elapsed time, stopping at the
	 * first older post
	 * 
	 * @param elapsedTimeInMilliseconds
	 *            elapsed time in milliseconds
	 * @return the new posts
	 */
	public List<FBPagePost> getNewPostsSince(long elapsedTimeInMilliseconds) {
		// Relies on the list being sorted newest first, as sortPosts leaves it. Posts with a
		// created time of 0 or less are skipped rather than ending the scan. Example: with 60000
		// ms elapsed, a post 30 s old is kept and one 90 s old stops the loop.
		List<FBPagePost> newPosts = new ArrayList<FBPagePost>();
		FBPagePost fbPagePost = null;
		for (int i = 0; i < this.getFBPagePosts().size(); i++) {
			fbPagePost = this.getFBPagePosts().get(i);
			if (fbPagePost.getCreatedTimeInMiliSecond() > 0L) {
				// Check if the created time+elapsed time > now
				if (System.currentTimeMillis()
						- fbPagePost.getCreatedTimeInMiliSecond() < elapsedTimeInMilliseconds) {
					newPosts.add(fbPagePost);
				} else {
					// No need to search for more.
					break;
				}
			}
		}

		return newPosts;
	}

	/**
	 * Public static instance method - to get the singleton class object
	 * 
	 * @return the singleton instance
	 */
	public final static FBPage getInstance() {
		if (FBPage.fbPage == null) {
			FBPage.fbPage = new FBPage();
		}
		return FBPage.fbPage;
	}

	public void setPhoneNumber(String phoneNum) {
		this.phoneNumber = phoneNum;
	}

	/*
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

}
