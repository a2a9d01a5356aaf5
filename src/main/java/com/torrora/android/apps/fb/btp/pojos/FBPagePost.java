/*
 * Holds one page post as a serializable bean whose identity is its id alone and whose natural
 * order is by created time, newest first. equals and hashCode both look only at id, so any
 * collection membership test treats two posts with the same id as the same post even when message,
 * time or image differ. compareTo and the nested NEWEST_FIRST comparator give the same descending
 * order on the millisecond created time. isAlert reads prefix patterns from BTPPreferences on each
 * call and tests the message against them.
 */
package com.torrora.android.apps.fb.btp.pojos;

import com.torrora.android.apps.fb.btp.BTPPreferences;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class is POJO class to store details of the FB Page post.
 */
public class FBPagePost implements Comparable<FBPagePost>, Serializable {

	/**
	 * Starts at -1 rather than null because equals calls id.equals on this post's id, which must
	 * be non-null.
	 */
	private Long id = -1L;
	private String message;
	private String createdTime;
	/**
	 * -1 marks an unknown time; under compareTo it sorts after every post with a positive time.
	 */
	private long createdTimeInMiliSec = -1L;
	private String imgUrl;
	private Long objectId;
	private String embeddedHTML;
	private boolean isAlertShown = false;
	private boolean isSystemBroadCast = false;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreatedTime() {
		return this.createdTime;
	}

	public long getCreatedTimeInMiliSecond() {
		return this.createdTimeInMiliSec;
	}

	public void setCreatedTimeInMiliSecond(long timeInMiliSec) {
		this.createdTimeInMiliSec = timeInMiliSec;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public boolean isAlertShown() {
		return isAlertShown;
	}

	public void setAlertShown(boolean isAlertShown) {
		this.isAlertShown = isAlertShown;
	}

	/**
	 * Case-insensitive prefix test: a message "Alert: jam" matches pattern "ALERT", and the first
	 * match returns true; a null message or no matching pattern returns false.
	 */
	public boolean isAlert() {
		if (message != null) {
			List<String> patterns = BTPPreferences.getAlertPatterns();
			Iterator<String> iterator = patterns.iterator();
			while (iterator.hasNext()) {
				String pat = iterator.next();
				if (message.toUpperCase().startsWith(pat.toUpperCase())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isSystemBroadCast() {
		return isSystemBroadCast;
	}

	public void setSystemBroadCast(boolean isSystemBroadCast) {
		this.isSystemBroadCast = isSystemBroadCast;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	/**
	 * Returns the HTML embedded with the post
	 * 
	 * @return the embedded HTML
	 */
	public String getEmbeddedHTML() {
		return embeddedHTML;
	}

	public void setEmbeddedHTML(String embeddedHTML) {
		this.embeddedHTML = embeddedHTML;
	}

	@Override
	public int compareTo(FBPagePost another) {
		// Arguments are reversed so later times come first: with this at 2000 and another at 1000,
		// Long(1000).compareTo(2000) is negative, placing this before another.
		return Long.valueOf(another.createdTimeInMiliSec).compareTo(
				this.createdTimeInMiliSec);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id feeds the hash, keeping it consistent with equals, which also compares only id.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj != null) {
			if (obj == this) {
				isEqual = true;
			} else {
				if (obj instanceof FBPagePost) {
					FBPagePost another = (FBPagePost) obj;
					// Needs this post's id to be non-null; a null id on the other post simply
					// gives false.
					if (this.id.equals(another.getId())) {
						isEqual = true;
					}
				}
			}
		}
		return isEqual;
	}

	
	public static class Comparators {
		/**
		 * Delegates to compareTo, so it orders by created time descending.
		 */
		public static Comparator<FBPagePost> NEWEST_FIRST = new Comparator<FBPagePost>() {
			@Override
			public int compare(FBPagePost u1, FBPagePost u2) {
				return u1.compareTo(u2);
			}
		};
	}

}
