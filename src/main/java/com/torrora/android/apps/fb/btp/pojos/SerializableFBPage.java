/*
 * Gives FBPage a public no-argument constructor, since FBPage's own constructor is protected.
 */
package com.torrora.android.apps.fb.btp.pojos;

import java.io.Serializable;

public class SerializableFBPage extends FBPage implements Serializable {

	public SerializableFBPage() {
	}

}
