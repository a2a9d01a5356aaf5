/*
 * Holds one incident report as plain fields, each with a getter and setter and no checks. Every
 * field is an object type, so it reads null until set. Location, contact details, message and
 * picture travel together in one object.
 */
package com.torrora.android.apps.fb.btp.pojos;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * This class is POJO class to store the details of an incident report.
 */
public class IncidentReport {

	private String fullAddress;
	private String incident;
	private String landMark;
	/**
	 * Latitude and longitude are kept as text, not numbers; nothing here parses or checks them, so
	 * any format a caller sets comes back unchanged.
	 */
	private String latitude;
	private String longitude;
	private String phoneNum;
	private String streetName;
	private String userMessage;
	private String userName;
	private String email;
	/**
	 * The picture can be held as a content Uri, as a decoded Bitmap, or both. The two setters are
	 * independent, so nothing here keeps the Uri and the Bitmap in step.
	 */
	private Uri imageUri;
	private Bitmap image;

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getIncident() {
		return incident;
	}

	public void setIncident(String incident) {
		this.incident = incident;
	}

	public String getLandMark() {
		return landMark;
	}

	public void setLandMark(String landMark) {
		this.landMark = landMark;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
