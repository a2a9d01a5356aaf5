package com.torrora.android.apps.fb.btp.provider;

/**
 * This class is used for storing the DB information
 */
public class FineTrackerObj {

	/**
	 * Holds the database _id. It stays 0 until the object is read back from the database.
	 */
	private long fineTrackerId;

	private long timeStamp;

	private String newReg1;

	private String newReg2;

	private String newReg3;

	private String newReg4;

	private String oldReg1;

	private String oldReg2;
	
	private String remarks;
	
	/**
	 * Selects which register set applies: oldReg1 and oldReg2 when true, newReg1 to newReg4 when
	 * false.
	 */
	private boolean isOldNum;

	/*
	 * @return the fineTrackerId
	 */
	public long getFineTrackerId() {
		return fineTrackerId;
	}

	/*
	 * @param fineTrackerId the fineTrackerId to set
	 */
	public void setFineTrackerId(long fineTrackerId) {
		this.fineTrackerId = fineTrackerId;
	}

	/*
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/*
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/*
	 * @return the newReg1
	 */
	public String getNewReg1() {
		return newReg1;
	}

	/*
	 * @param newReg1 the newReg1 to set
	 */
	public void setNewReg1(String newReg1) {
		this.newReg1 = newReg1;
	}

	/*
	 * @return the newReg2
	 */
	public String getNewReg2() {
		return newReg2;
	}

	/*
	 * @param newReg2 the newReg2 to set
	 */
	public void setNewReg2(String newReg2) {
		this.newReg2 = newReg2;
	}

	/*
	 * @return the newReg3
	 */
	public String getNewReg3() {
		return newReg3;
	}

	/*
	 * @param newReg3 the newReg3 to set
	 */
	public void setNewReg3(String newReg3) {
		this.newReg3 = newReg3;
	}

	/*
	 * @return the newReg4
	 */
	public String getNewReg4() {
		return newReg4;
	}

	/*
	 * @param newReg4 the newReg4 to set
	 */
	public void setNewReg4(String newReg4) {
		this.newReg4 = newReg4;
	}

	/*
	 * @return the oldReg1
	 */
	public String getOldReg1() {
		return oldReg1;
	}

	/*
	 * @param oldReg1 the oldReg1 to set
	 */
	public void setOldReg1(String oldReg1) {
		this.oldReg1 = oldReg1;
	}

	/*
	 * @return the oldReg2
	 */
	public String getOldReg2() {
		return oldReg2;
	}

	/*
	 * @param oldReg2 the oldReg2 to set
	 */
	public void setOldReg2(String oldReg2) {
		this.oldReg2 = oldReg2;
	}

	
	/*
	 * @return the isOldNum
	 */
	public boolean isOldNum() {
		return isOldNum;
	}

	/*
	 * @param isOldNum the isOldNum to set
	 */
	public void setOldNum(boolean isOldNum) {
		this.isOldNum = isOldNum;
	}

	/*
	 * @return the remarks
	 */
	public String getRemarks() {
		return remarks;
	}

	/*
	 * @param remarks the remarks to set
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
	/**
	 * Compares only the register set chosen by isOldNum, ignoring case, e.g. "ab" matches "AB". An
	 * old number never matches a new one. Any null part on either side gives false, even when both
	 * sides are null. A null argument also gives false.
	 */
	public boolean isSameVehicleNo(FineTrackerObj another) {
		boolean isSameNumber = false;
		if (another != null) {
			if (another.isOldNum() && this.isOldNum()) {
				if ((this.getOldReg1() != null && another.getOldReg1() != null)
						&& (this.getOldReg2() != null && another.getOldReg2()
								!= null)
						&& (this.getOldReg1().equalsIgnoreCase(
								another.getOldReg1()))
						&& (this.getOldReg2()
								.equalsIgnoreCase(another.getOldReg2()))) {
					isSameNumber = true;
				}
			} else if (!another.isOldNum() && !this.isOldNum()) {
				if ((this.getNewReg1() != null && another.getNewReg1() != null)
						&& (this.getNewReg2() != null && another.getNewReg2()
								!= null)
						&& (this.getNewReg3() != null && another.getNewReg3()
								!= null)
						&& (this.getNewReg4() != null && another.getNewReg4()
								!= null)
						&& (this.getNewReg1().equalsIgnoreCase(
								another.getNewReg1()))
						&& (this.getNewReg2()
								.equalsIgnoreCase(another.getNewReg2()))
						&& (this.getNewReg3()
								.equalsIgnoreCase(another.getNewReg3()))
						&& (this.getNewReg4()
								.equalsIgnoreCase(another.getNewReg4()))) {
					isSameNumber = true;
				}
			}
		}
		return isSameNumber;
	}
}
