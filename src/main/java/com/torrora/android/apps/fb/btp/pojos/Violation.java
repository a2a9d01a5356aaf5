package com.torrora.android.apps.fb.btp.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * This class will store the information of the violation
 */
public class Violation {
	
	/**
	 * Keys match the upper-case JSON names. There are no setters, so values arrive through Gson or
	 * the public fields.
	 */
	@SerializedName("OFFENCE")
	public String offence;
	
	@SerializedName("SECTION_LAW")
	public String lawSection;


	@SerializedName("FINE_AMOUNT")
	public String fineAmount;
	
	
	
	/*
	 * @return the offence
	 */
	public String getOffence() {
		return offence;
	}


	/*
	 * @return the lawSection
	 */
	public String getLawSection() {
		return lawSection;
	}


	/*
	 * @return the fineAmount
	 */
	public String getFineAmount() {
		return fineAmount;
	}
}
