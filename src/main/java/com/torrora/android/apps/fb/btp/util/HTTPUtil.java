package com.torrora.android.apps.fb.btp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HTTPUtil {

	/***
	 * Appends paramName, and "=" with the URL-encoded value when value is not
	 * null; prefixes "&" when addToExistingParams is set.
	 */
	public static void addRequestParam(StringBuffer sbf, String paramName,
			String value, boolean addToExistingParams) {

		if (addToExistingParams) {
			sbf.append("&");
		}
		sbf.append(paramName);
		// A null value appends the bare name with no "=".
		if (value != null) {
			try {
				// Example: "a b&c" encodes to "a+b%26c". Every Java platform must support UTF-8.
				String encodeValue = URLEncoder.encode(value, "UTF-8");
				sbf.append("=");
				sbf.append(encodeValue);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
