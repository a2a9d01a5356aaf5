package com.torrora.android.apps.fb.btp.pojos;

import com.google.gson.annotations.SerializedName;

public class PoliceStation {

	/**
	 * The JSON keys contain spaces, so they must stay in these annotations. The Java field names
	 * can change freely.
	 */
	@SerializedName("Police Station")
	public String name;

	@SerializedName("Officer Name")
	public String officerName;

	@SerializedName("Officer Designation")
	public String officerDesg;

	@SerializedName("Phone Number")
	public String phoneStr;

	@SerializedName("Mobile Number")
	public String officerMobile;

	@SerializedName("Email ID")
	public String email;

	@SerializedName("GPS")
	public String gpsCords;

	@SerializedName("Address")
	public String address;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the officerName
	 */
	public String getOfficerName() {
		return officerName;
	}

	/**
	 * @param officerName
	 *            the officerName to set
	 */
	public void setOfficerName(String officerName) {
		this.officerName = officerName;
	}

	/**
	 * @return the officerDesg
	 */
	public String getOfficerDesg() {
		return officerDesg;
	}

	/**
	 * @param officerDesg
	 *            the officerDesg to set
	 */
	public void setOfficerDesg(String officerDesg) {
		this.officerDesg = officerDesg;
	}

	/**
	 * @return the phoneStr
	 */
	public String getPhoneStr() {
		return phoneStr;
	}

	/**
	 * @param phoneStr
	 *            the phoneStr to set
	 */
	public void setPhoneStr(String phoneStr) {
		this.phoneStr = phoneStr;
	}

	/**
	 * @return the officerMobile
	 */
	public String getOfficerMobile() {
		return officerMobile;
	}

	/**
	 * @param officerMobile
	 *            the officerMobile to set
	 */
	public void setOfficerMobile(String officerMobile) {
		this.officerMobile = officerMobile;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the gpsCords
	 */
	public String getGpsCords() {
		return gpsCords;
	}

	/**
	 * @param gpsCords
	 *            the gpsCords to set
	 */
	public void setGpsCords(String gpsCords) {
		this.gpsCords = gpsCords;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Expects "lat,long", e.g. "10.5,20.25" gives 10.5. Returns null when the value is missing or
	 * has no comma. A non-numeric part throws NumberFormatException.
	 */
	public Float getLatitude() {
		if (this.gpsCords != null) {
			String[] cords = this.gpsCords.split(",");
			if (cords != null && cords.length > 1) {
				return Float.parseFloat(cords[0]);
			}
		}
		return null;
	}

	/**
	 * Takes the part after the first comma. Surrounding spaces are accepted because
	 * Float.parseFloat trims whitespace, and any parts after a second comma are ignored.
	 */
	public Float getLongitude() {
		if (this.gpsCords != null) {
			String[] cords = this.gpsCords.split(",");
			if (cords != null && cords.length > 1) {
				return Float.parseFloat(cords[1]);
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		sbf.append("Name : ");
		sbf.append(name);
		sbf.append("\n");
		
		sbf.append("Officer Name : ");
		sbf.append(this.officerName);
		sbf.append("\n");
		
		sbf.append("Officer Designation : ");
		sbf.append(this.officerDesg);
		sbf.append("\n");
		
		sbf.append("Phone Number : ");
		sbf.append(this.phoneStr);
		sbf.append("\n");
		
		sbf.append("Mobile Number : ");
		sbf.append(this.officerMobile);
		sbf.append("\n");
		
		sbf.append("Email ID : ");
		sbf.append(email);
		sbf.append("\n");
		
		sbf.append("Address : ");
		sbf.append(address);
		sbf.append("\n");
		return sbf.toString();
	}
}
