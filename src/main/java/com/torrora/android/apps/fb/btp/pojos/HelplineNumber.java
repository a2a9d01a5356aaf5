/*
 * Holds one helpline entry that Gson fills from the JSON keys Number, Name and Type, and turns the
 * free-text type into a NumberType constant.
 */
package com.torrora.android.apps.fb.btp.pojos;

import com.google.gson.annotations.SerializedName;

public class HelplineNumber {
	
	@SerializedName("Number")
	public String number;
	
	@SerializedName("Name")
	public String name;
	
	@SerializedName("Type")
	public String numberType;


	/*
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/*
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/*
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/*
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/*
	 * @return the numberType
	 */
	public NumberType getNumberType() {
		// Compares the stored text with each constant's name ignoring case, so "mobile" or
		// "MOBILE" gives Mobile; null or any unmatched text such as "Fax" gives Default.
		if (this.numberType != null) {
			if (this.numberType
					.equalsIgnoreCase(NumberType.Emergency.toString())) {
				return NumberType.Emergency;
			} else if (this.numberType.equalsIgnoreCase(NumberType.LandLine
					.toString())) {
				return NumberType.LandLine;
			} else if (this.numberType.equalsIgnoreCase(NumberType.Mobile
					.toString())) {
				return NumberType.Mobile;
			} else if (this.numberType.equalsIgnoreCase(NumberType.TollFree
					.toString())) {
				return NumberType.TollFree;
			} else {
				return NumberType.Default;
			}
		} else {
			return NumberType.Default;
		}
	}

	/**
	 * Default is the fallback for a null or unrecognised type text.
	 */
	public enum NumberType {
		Emergency, Mobile, LandLine, TollFree, Default
	}

}
