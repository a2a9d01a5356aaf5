/*
 * Holds one fine's offence, amount, vehicle, date and notice number as strings, and orders fines
 * by notice number, highest first.
 */
package com.torrora.android.apps.fb.btp.pojos;

public class FineDetails implements Comparable<FineDetails>{

	private String offence;
	
	private String amount;
	
	private String veh_no;
	
	private String date;
	
	private String noticeNo;
	
	public String getOffence() {
		return offence;
	}

	public void setOffence(String offence) {
		this.offence = offence;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getVeh_no() {
		return veh_no;
	}

	public void setVeh_no(String veh_no) {
		this.veh_no = veh_no;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/*
	 * @return the noticeNo
	 */
	public String getNoticeNo() {
		return noticeNo;
	}

	/*
	 * @param noticeNo the noticeNo to set
	 */
	public void setNoticeNo(String noticeNo) {
		this.noticeNo = noticeNo;
	}

	@Override
	public int compareTo(FineDetails another) {
		// Notice numbers are parsed as ints and compared in reverse, so "120" sorts before "45";
		// if either is null or fails to parse, the result stays 0 and the two count as equal.
		int i = 0;
		if (noticeNo != null && another.noticeNo != null) {
			try {
				Integer thisNotice = Integer.parseInt(noticeNo);
				Integer thatNotice = Integer.parseInt(another.getNoticeNo());
				i = thatNotice.compareTo(thisNotice);
			} catch (Exception e) {

			}
		}
		return i;
	}

}
