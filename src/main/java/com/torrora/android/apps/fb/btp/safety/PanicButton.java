package com.torrora.android.apps.fb.btp.safety;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.Constants;
import com.torrora.android.apps.fb.btp.MainActivity;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.services.PanicButtonService;

/**
 * 
 * This class is used to select the name, phone number , Distress Message for selecting the target
 * contacts to which we send this message : Namely, Police & Emergency Contacts
 * 
 */

public class PanicButton extends ActionBarActivity {

	private String TAG = "PanicButton";

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panic_button);

		/*
		 *  We pass the toolbar as a parameter to the surrounding actionbar, by calling the 
		 *  'setSupportActionBar' method on the activity
		 */
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow behaves exactly like the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PanicButton.this.onBackPressed();
			}
		});

		loadStoredValues();

	}

	/**
	 * 
	 * This method loads the values associated with 'Wizard Home' from User
	 * Preferences Data
	 * 
	 */
	private void loadStoredValues() {

		// Values that were never saved are left as the layout defaults.
		if (BTPPreferences.getUserName() != null) {
			EditText txtName = (EditText) findViewById(R.id.txt_wh_name);
			txtName.setText(BTPPreferences.getUserName());
		}

		if (BTPPreferences.getUserMobileNo() != null) {
			EditText txtPhone = (EditText) findViewById(R.id.txt_wh_phone);
			txtPhone.setText(BTPPreferences.getUserMobileNo());
		}

		if (BTPPreferences.getDistressEmergencyMessage() != null) {
			EditText txtMsg = (EditText) findViewById(R.id.txt_wh_msg);
			txtMsg.setText(BTPPreferences.getDistressEmergencyMessage());
		}

		EditText txtContact = null;

		// Slots are numbered 1 to 5 to match the five contact fields and the preference indices
		// used in saveData.
		for (int i = 1; i < 6; i++) {
			String contact = BTPPreferences.getDistressEmergencyContact(i);

			if (contact != null) {

				switch (i) {
				case 1: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact1);
					break;
				}
				case 2: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact2);
					break;
				}
				case 3: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact3);
					break;
				}
				case 4: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact4);
					break;
				}
				case 5: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact5);
					break;
				}
				}

				if (txtContact != null) {
					txtContact.setText(contact);
				}

			}
		}

		CheckBox chkIsPolice = (CheckBox) findViewById(R.id.chk_wh_sendPolice);
		CheckBox chkIsEmergContacts = (CheckBox) findViewById(R.id.chk_wh_sendContacts);
		CheckBox chkPowerBtnPressToSend = (CheckBox) findViewById(R.id.chk_wh_powerBtnPressToSendDistress);

		chkIsPolice.setChecked(BTPPreferences.isInformDistressToPolice());
		chkIsEmergContacts.setChecked(BTPPreferences.isInformDistressToEmergencyContacts());
		chkPowerBtnPressToSend.setChecked(BTPPreferences.isPowerButtonPressSendDistress());
	}

	/**
	 * Saves the details of the target, once we select 'distress' button. We
	 * call the verification, before saving them into our user preferences
	 * 
	 * @param view
	 */
	public void createDistressButton(View view) {

		// saveData must run before createShortCut, because createShortCut reads the power-button
		// setting back from the preferences to decide whether to start or stop the service.
		if (doValidation()) {
			saveData();
			createShortCut();
			// Set the result for this activity
			setResult(RESULT_OK, null);
			finish();
		}
	}

	/**
	 * Method to save the contacts and other data
	 */
	private void saveData() {
		EditText txtName = (EditText) findViewById(R.id.txt_wh_name);
		EditText txtPhone = (EditText) findViewById(R.id.txt_wh_phone);
		EditText txtMsg = (EditText) findViewById(R.id.txt_wh_msg);
		CheckBox chkIsPolice = (CheckBox) findViewById(R.id.chk_wh_sendPolice);
		CheckBox chkIsEmergContacts = (CheckBox) findViewById(R.id.chk_wh_sendContacts);
		CheckBox chkPowerBtnPressToSend = (CheckBox) findViewById(R.id.chk_wh_powerBtnPressToSendDistress);

		BTPPreferences.setUserName(txtName.getText().toString());
		BTPPreferences.setUserMobileNo(txtPhone.getText().toString());
		BTPPreferences.setDistressEmergencyMessage(txtMsg.getText().toString());
		BTPPreferences.setInformDistressToPolice(chkIsPolice.isChecked());
		BTPPreferences.setInformDistressToEmergencyContacts(chkIsEmergContacts.isChecked());
		BTPPreferences.setPowerButtonPressSendDistress(chkPowerBtnPressToSend.isChecked());

		EditText txtContact = null;
		for (int i = 1; i < 6; i++) {
			switch (i) {
			case 1: {
				txtContact = (EditText) findViewById(R.id.txt_wh_contact1);
				break;
			}
			case 2: {
				txtContact = (EditText) findViewById(R.id.txt_wh_contact2);
				break;
			}
			case 3: {
				txtContact = (EditText) findViewById(R.id.txt_wh_contact3);
				break;
			}
			case 4: {
				txtContact = (EditText) findViewById(R.id.txt_wh_contact4);
				break;
			}
			case 5: {
				txtContact = (EditText) findViewById(R.id.txt_wh_contact5);
				break;
			}
			}

			if (txtContact != null) {
				String contactStr = txtContact.getText().toString();
				// Empty rows are skipped, so clearing a field by hand leaves any contact already
				// stored for that slot. deleteContact is what removes it from the preferences.
				if ((contactStr != null) && (contactStr.length() > 0)) {
					BTPPreferences.setDistressEmergencyContact(contactStr, i);
				}
			}
		}
	}

	/**
	 * Do the validation for the name,phone number, target phone number We need
	 * not have a validation for the distress message
	 * 
	 * @return true if all entered data is valid
	 */
	private boolean doValidation() {
		boolean valid = false;

		EditText txtName = (EditText) findViewById(R.id.txt_wh_name);
		EditText txtPhone = (EditText) findViewById(R.id.txt_wh_phone);
		CheckBox chkIsPolice = (CheckBox) findViewById(R.id.chk_wh_sendPolice);
		CheckBox chkIsEmergContacts = (CheckBox) findViewById(R.id.chk_wh_sendContacts);

		// Only an empty name is rejected; a name made of spaces still passes this check.
		if ((txtName.getText().toString() == null) || (txtName.getText().toString().length() == 0)) {
			Toast.makeText(this, "Your name cannot be empty", Toast.LENGTH_LONG).show();
			txtName.requestFocus();
			return false;
		}

		if (!MainActivity.isValidPhoneNumber(txtPhone.getText().toString())) {
			Toast.makeText(this, "Your mobile number is not valid", Toast.LENGTH_LONG).show();
			txtPhone.requestFocus();
			return false;
		}

		// At least one target must be chosen, or there would be no one to send the distress
		// message to.
		if (!(chkIsPolice.isChecked() || chkIsEmergContacts.isChecked())) {
			Toast.makeText(this, "Either Inform Police or Inform Emergency Contacts should be selected",
					Toast.LENGTH_LONG).show();
			return false;
		}

		// Contacts are only required when emergency contacts are to be informed. Informing the
		// police alone needs none.
		if (chkIsEmergContacts.isChecked()) {
			EditText txtContact = null;
			boolean atLeastOnePresent = false;
			for (int i = 1; i < 6; i++) {
				switch (i) {
				case 1: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact1);
					break;
				}
				case 2: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact2);
					break;
				}
				case 3: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact3);
					break;
				}
				case 4: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact4);
					break;
				}
				case 5: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact5);
					break;
				}
				}

				// A single non-empty row out of the five is enough.
				if ((txtContact != null) && (txtContact.getText() != null)
						&& (txtContact.getText().toString().length() > 0)) {
					atLeastOnePresent = true;
				}
			}
			if (atLeastOnePresent) {
				valid = true;
			} else {
				Toast.makeText(this, "At least one Emergency Contact should be selected", Toast.LENGTH_LONG).show();
				return false;
			}
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * This method creates the short cut on the home screen and stores its
	 * state in our user preferences.
	 */
	private void createShortCut() {

		Intent shortcutIntent = new Intent(getApplicationContext(), DistressActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		// Now pass the target intent, shortcut name and corresponding image to the launcher
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Panic Button");
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.panic_button));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		// Finally, broadcast the new shortcut to the application launcher
		getApplicationContext().sendBroadcast(addIntent);

		/*
		 * Mark the panic button as configured and start or stop the service that sends the
		 * distress message on power button presses, as per the user preference
		 */

		BTPPreferences.setPanicButtonConfigured(true);

		// The service follows the just-saved preference, so unticking the box and saving again
		// stops it.
		if (BTPPreferences.isPowerButtonPressSendDistress()) {
			Intent panicButtonService = new Intent(getApplicationContext(), PanicButtonService.class);
			getApplicationContext().startService(panicButtonService);
		} else {
			Intent panicButtonService = new Intent(getApplicationContext(), PanicButtonService.class);
			getApplicationContext().stopService(panicButtonService);
		}
		Toast.makeText(this, "Creating Panic Button on Home Screen...", Toast.LENGTH_LONG).show();
	}

	/**
	 * Placeholder for help information regarding this feature; currently does
	 * nothing
	 */
	public void showHelp(View view) {
	}

	/**
	 * Removes the panic button from the Home Screen
	 * 
	 * @param view
	 */
	public void removeShortCut(View view) {

		// Creating explicit intent to send to the shortcut.. to identify which
		// one to remove
		Intent shortcutIntent = new Intent(getApplicationContext(), DistressActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		// Now pass the target intent, shortcut name and corresponding image to the launcher
		Intent removeIntent = new Intent();
		removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Panic Button");
		removeIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.panic_button));
		// The same target intent, name and icon as the install broadcast are sent, so the launcher
		// can match the shortcut to remove.
		removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

		// Finally, broadcast the shortcut removal to the application launcher
		getApplicationContext().sendBroadcast(removeIntent);

		BTPPreferences.setPanicButtonConfigured(false);

		/*
		 * We're stopping the power button distress service even if it is enabled
		 */
		Intent panicButtonService = new Intent(getApplicationContext(), PanicButtonService.class);
		// Stopped unconditionally, since the panic button is no longer configured. stopService on
		// a service that is not running has no effect.
		getApplicationContext().stopService(panicButtonService);
		Toast.makeText(this, "Panic Button Option Disabled", Toast.LENGTH_LONG).show();
	}

	/**
	 * Deletes the contact identified by the view's tag from the user
	 * preferences, and also clears it from the screen.
	 * 
	 * @param view
	 */
	public void deleteContact(View view) {
		Log.d(TAG, "Entering - deleteContact");

		String tag = (String) view.getTag();

		// The view's tag must be a number string. Values 1 to 5 map to the contact rows, any other
		// number clears no field, and a non-numeric tag throws NumberFormatException.
		int id = Integer.parseInt(tag);

		// The stored contact is removed even if the tag matches no row on screen.
		BTPPreferences.removeDistressEmergencyContact(id);
		EditText txtContact = null;
		switch (id) {
		case 1: {
			txtContact = (EditText) findViewById(R.id.txt_wh_contact1);
			break;
		}
		case 2: {
			txtContact = (EditText) findViewById(R.id.txt_wh_contact2);
			break;
		}
		case 3: {
			txtContact = (EditText) findViewById(R.id.txt_wh_contact3);
			break;
		}
		case 4: {
			txtContact = (EditText) findViewById(R.id.txt_wh_contact4);
			break;
		}
		case 5: {
			txtContact = (EditText) findViewById(R.id.txt_wh_contact5);
			break;
		}
		}

		if (txtContact != null) {
			txtContact.getText().clear();
		}
	}

	/**
	 * As the name explains, when we select this field, we will be called into
	 * the phone book to select the distress contact or emergency contact The
	 * button at different rows can be identified by the tag field
	 * 
	 * @param view
	 */
	public void selectContactForDistress(View view) {

		Log.d(TAG, "Entering - selectContactForDistress");

		String tag = (String) view.getTag();
		// Uses the same numeric tag convention as deleteContact.
		int id = Integer.parseInt(tag);

		// Open the contact picker
		Intent iSelectContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The request code carries the row number: row 1 to 5 becomes 1011 to 1015, so
		// onActivityResult and setEmergencyContact can tell which field the picked contact belongs
		// to.
		startActivityForResult(iSelectContact, (Constants.REQ_CODE_SELECT_CONTACT_FOR_DISTRESS + id));

		Log.d(TAG, "Exiting - selectContactForDistress");
	}

	/**
	 * Select the contacts from the phone address book
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entering - onActivityResult");
		if (resultCode == RESULT_OK) {
			// Only codes 1011 to 1015 are handled. Any other result, or a cancelled picker, leaves
			// the fields untouched.
			if (requestCode > Constants.REQ_CODE_SELECT_CONTACT_FOR_DISTRESS && requestCode <= 1015) {
				String contact = getContact(requestCode, data);
				setEmergencyContact(contact, requestCode);
			}
		}
		Log.d(TAG, "Exiting - onActivityResult");
	}

	/**
	 * Helper method, sets the distress contacts to the screen
	 * 
	 * @param contactStr
	 *            : Contact information, this includes the display name & the
	 *            phone number
	 * @param requestCode
	 *            : Unique identifier, for identifying which row in the screen
	 *            the contact was picked for
	 */
	private void setEmergencyContact(String contactStr, int requestCode) {
		// getContact returns null when no number was found or when a choice dialog was shown. In
		// the dialog case the row is filled later from the dialog's click handler instead.
		if (contactStr != null) {
			// Reverses the offset added in selectContactForDistress, e.g. request code 1013 gives
			// row 3.
			int id = requestCode - Constants.REQ_CODE_SELECT_CONTACT_FOR_DISTRESS;
			if (id > 0) {
				EditText txtContact = null;

				switch (id) {
				case 1: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact1);
					break;
				}
				case 2: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact2);
					break;
				}
				case 3: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact3);
					break;
				}
				case 4: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact4);
					break;
				}
				case 5: {
					txtContact = (EditText) findViewById(R.id.txt_wh_contact5);
					break;
				}
				}

				if (txtContact != null) {
					txtContact.setText(contactStr);
				}
			}
		}
	}

	/**
	 * We will select the contact details of the user
	 * 
	 * @param requestCode
	 *            : This parameter is used for setting the contacts for distress
	 *            emergency
	 * @param data
	 *            : result of the contact picker, holding the selected contact's URI
	 * @return the contact as "name : number" when it has a single number,
	 *         otherwise null
	 */
	private String getContact(final int requestCode, Intent data) {

		Log.d(TAG, "Entering - getContact");

		Uri uri = data.getData();
		String contactId = uri.getLastPathSegment();

		// The last path segment of the picked contact URI is used as the contact id, and one row
		// is returned per phone number of that contact.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?",
				new String[] { contactId }, null);

		if (cursor != null && cursor.getCount() > 0) {

			// With exactly one number the result is returned straight away. With several numbers
			// the user picks one in a dialog and this method returns null.
			if (cursor.getCount() == 1) {

				cursor.moveToFirst();

				String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				cursor.close();

				if (phone != null && phone.length() > 0) {
					if (name != null) {
						phone = name + " : " + phone;
					}
					return phone;
				} else {
					Toast.makeText(this, getResources().getString(R.string.selectedContactphoneNumberMissing),
							Toast.LENGTH_LONG).show();
				}
			} else {

				final CharSequence[] numbers = new CharSequence[cursor.getCount()];
				// Taken from the first row and reused for every number, since all rows share the
				// same contact id.
				final String name;
				int i = 0;

				final int phoneIdx = cursor.getColumnIndex(Phone.NUMBER);
				final int phoneTypeIdx = cursor.getColumnIndex(Phone.TYPE);

				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

					while (!cursor.isAfterLast()) {

						final String type = (String) Phone.getTypeLabel(getResources(), cursor.getInt(phoneTypeIdx), "");
						// Each entry is "label: number". The click handler relies on this
						// colon-and-space separator to recover the number.
						final String number = type + ": " + cursor.getString(phoneIdx);
						numbers[i++] = number;

						cursor.moveToNext();
					}

					// Build and show the dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.selectContactPhoneNumberAndType);
					builder.setItems(numbers, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							String number = (String) numbers[item];
							int index = number.indexOf(":");
							// Skips the first colon and the space after it, e.g. "Mobile: 12345"
							// has its colon at index 6, so substring(8) gives "12345".
							number = number.substring(index + 2);

							if ((number != null && number.length() > 0)) {
								// requestCode is the final parameter captured by this listener, so
								// the chosen number goes to the row that opened the picker.
								if (requestCode > Constants.REQ_CODE_SELECT_CONTACT_FOR_DISTRESS && requestCode <= 1015) {
									if (name != null) {
										number = name + " : " + number;
									}
									setEmergencyContact(number, requestCode);
								}
							} else {
								Toast.makeText(
										PanicButton.this,
										PanicButton.this.getResources().getString(
												R.string.selectedContactphoneNumberMissing), Toast.LENGTH_LONG).show();
							}
						}
					});

					AlertDialog alert = builder.create();
					// Ties the dialog to this activity, whose fields the click handler fills.
					alert.setOwnerActivity(this);
					alert.show();
				}
			}
		} else if (cursor != null && cursor.getCount() == 0) {
			Toast.makeText(this, getResources().getString(R.string.selectedContactphoneNumberMissing),
					Toast.LENGTH_LONG).show();
		}
		if (cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "Exiting - getContact");
		return null;
	}
}
