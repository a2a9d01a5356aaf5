/*
 * Collects a photo and a message for the incident report held in GlobalDataHolder and uploads the
 * report in the background. The report is shared state: onCreateView restores it from the
 * saved-instance bundle, onResume reloads it from BTPPreferences when the holder is empty, and
 * onPause writes it back to preferences. Camera and gallery results are decoded at reduced size,
 * turned to match their EXIF orientation, then shown and stored in the report. Send hands the
 * report to SendReportTask, which makes a multipart upload when a bitmap is present and a
 * text-only post otherwise, then closes the dialog and notifies the host.
 */
package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.Constants;
import com.torrora.android.apps.fb.btp.GlobalDataHolder;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;
import com.torrora.android.apps.fb.btp.util.HTTPUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * callback and title are set only by getInstance; onSaveInstanceState does not store them, so an
 * instance recreated through the default constructor has neither, and the callback null checks
 * then skip closeActivity.
 */
public class IncidentReporterDialog extends DialogFragment {

	private String TAG = "IncidentReporterDialog";
	private String title;
	private View view;
	/**
	 * Told to close the host on cancel and after a send; both call sites allow it to be null.
	 */
	private IncidentReporterDialogIfc callback;
	
	/**
	 * Implemented by the host so it can close itself once the dialog is cancelled or the report
	 * has been handed to the upload task.
	 */
	public interface IncidentReporterDialogIfc{
		public void closeActivity();
	}
	
	/**
	 * Factory used instead of a constructor so the callback and dialog title can be set before the
	 * fragment is shown.
	 */
	public static IncidentReporterDialog getInstance(
			IncidentReporterDialogIfc callback, String title) {
		IncidentReporterDialog dial = new IncidentReporterDialog();
		dial.callback = callback;
		dial.title = title;
		return dial;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		view = inflater.inflate(R.layout.incident_reporter, container);
		getDialog().setTitle(title);

		final Button camera = (Button) view.findViewById(R.id.btn_ir_capture);
		final Button send = (Button) view.findViewById(R.id.btn_ir_send);
		final Button gallery = (Button) view.findViewById(R.id.btn_ir_select_photo);
		final EditText txtUserMsg = (EditText) view.findViewById(R.id.txt_ir_msg);

		// The in-memory report wins; the bundle is read only when the holder is empty, and
		// recreateIncidentReport then puts a new report into the holder.
		if (GlobalDataHolder.getIncidentReport() != null) {
			Log.d(TAG, "onCreateView - GlobalDataHolder.getIncidentReport is available");
		} else if (savedInstanceState != null) {
			Log.d(TAG, "onCreateView - recreating GlobalDataHolder.getIncidentReport from saved instance");
			recreateIncidentReport(savedInstanceState);
		}

		// Can still be null when neither source had a report; the message box and image are then
		// left empty.
		final IncidentReport report = GlobalDataHolder.getIncidentReport();
		if (report != null) {

			// populate message with saved data
			if (report.getUserMessage() != null && report.getUserMessage().length() > 0) {
				txtUserMsg.setText(report.getUserMessage());
			}

			// populate photo with saved data
			if (report.getImage() != null) {
				final ImageView imgView = (ImageView) view.findViewById(R.id.img_ir_photo);
				imgView.setImageBitmap(report.getImage());
			}

		}

		camera.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Returns null, after showing an alert or logging, when storage is not mounted or
				// the folder cannot be created.
				Uri imageCaptureUri = getOutputMediaFileUri();

				// The report keeps this Uri because onActivityResult reads the capture location
				// back from the report, not from the result intent.
				if (imageCaptureUri != null) {
					// Set the file URI to the IncidentReport, that will be used 
					// later to retrieve the image
					GlobalDataHolder.getIncidentReport().setImageUri(imageCaptureUri);

					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
					// Started from the fragment, so the result comes back to this fragment's
					// onActivityResult under CAMERA_REQUEST_CODE.
					startActivityForResult(cameraIntent, Constants.CAMERA_REQUEST_CODE);
				} else {
					Toast.makeText(getActivity(), "Unable to launch camera as the image storage location " +
							"could not identified.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// set user message
				if (txtUserMsg.getText() != null) {
					// The box is copied into the report just before sending; apart from this it is
					// read only in onPause.
					GlobalDataHolder.getIncidentReport().setUserMessage(txtUserMsg.getText().toString());
				}

				// now send
				sendReport(view);
			}
		});

		gallery.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The chosen image arrives in onActivityResult as a content Uri under
				// ACTIVITY_SELECT_IMAGE_CODE.
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickPhoto, Constants.ACTIVITY_SELECT_IMAGE_CODE);
			}

		});
		
		return view;
	}
	
	/**
	 * The dialog window exists by onStart, so the layout is set here: full screen width, height
	 * following the content.
	 */
	@Override
    public void onStart() {
		 super.onStart();
	     Dialog dialog = getDialog();
	     if (dialog != null) {
	    	 int width = ViewGroup.LayoutParams.MATCH_PARENT;
	         int height = ViewGroup.LayoutParams.WRAP_CONTENT;
	         dialog.getWindow().setLayout(width, height);
	     }
	}

	/**
	 * Builds the Uri of a file named IMG_ plus a yyyyMMdd_HHmmss timestamp and .jpg, in a
	 * subfolder of the public Pictures directory. Only the folder is created here; the camera app
	 * writes the file. Two captures in the same second get the same name.
	 */
	private Uri getOutputMediaFileUri() {
		Uri photoPath = null;

		String extStorageState = Environment.getExternalStorageState();

		if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
			// the file will be located at Pictures/BTPApp
			File mediaStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "BTPApp");
			// create the folder if the folder is not existed
			if (!mediaStorageDir.exists()) {
				// If mkdirs fails, photoPath stays null and the camera click shows its toast.
				if (!mediaStorageDir.mkdirs()) {
					Log.d(TAG, "failed to create directory");
				} else {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
							.format(new Date());

					File photoFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
					photoPath = Uri.fromFile(photoFile);
				}
			} else {
				// create a filename for the picture 
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());

				File photoFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
				photoPath = Uri.fromFile(photoFile);
			}

		} else {
			// error dialog
			AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + extStorageState)
			.setCancelable(true).create();
			dlg.show();
		}

		return photoPath;
	}

	
	/**
	 * Saves the latest typed message into the report, then stores the whole report in preferences
	 * so onResume can rebuild it if the holder has been emptied.
	 */
	@Override
	public void onPause() {		
		
		super.onPause();

		// save user message to preference
		if (view != null) {

			final EditText txtUserMsg = (EditText) view.findViewById(R.id.txt_ir_msg);
			if (txtUserMsg != null && txtUserMsg.getText() != null) {
				if (GlobalDataHolder.getIncidentReport() != null) {
					GlobalDataHolder.getIncidentReport().setUserMessage(txtUserMsg.getText().toString());
				}
			}

			Log.d(TAG, "OnPause - Saving Incident report into preference");
			BTPPreferences.setIncidentReport(GlobalDataHolder.getIncidentReport());
		}
	}

	/**
	 * Runs its restore before super.onResume and only when the holder is empty. The bitmap is not
	 * taken from preferences; it is decoded again from the saved image Uri. Any exception is only
	 * logged.
	 */
	@Override
	public void onResume() {		

		if (GlobalDataHolder.getIncidentReport() == null) {
			Log.d(TAG, "On Resume - recreating Incident report from preference");

			// recreate incident report from preference
			try {
				GlobalDataHolder.setIncidentReport(BTPPreferences.getIncidentReport());

				// A report without an image Uri gets no bitmap.
				final Uri uri = GlobalDataHolder.getIncidentReport().getImageUri();
				if (uri != null) {
					String path = getFilePathFromUri(uri);
					// Decoded with 800 by 600 as the target size, the same as every other image
					// path in this class.
					Bitmap bitmap = getResizedBitmap(path, 800, 600);

					// rotate the image according to its EXIF orientation
					bitmap = rotateImage(bitmap, path);

					GlobalDataHolder.getIncidentReport().setImage(bitmap);

				}
			} catch (Exception e) {		
				Log.d(TAG, "On Resume - Error " + e.getMessage());
			}
		}

		super.onResume();
	}

	/**
	 * Only strings go into the bundle; the bitmap is left out and only its Uri is kept, which
	 * recreateIncidentReport decodes again. These keys must match the ones read there.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.d(TAG, "onSaveInstanceState - Saving Incident report into bundle");

		final IncidentReport report = GlobalDataHolder.getIncidentReport();

		if (report != null) {
			bundle.putString("pref_ir_full_add", report.getFullAddress());
			bundle.putString("pref_ir_incident", report.getIncident());
			bundle.putString("pref_ir_landmark", report.getLandMark());
			bundle.putString("pref_ir_lat", report.getLatitude());
			bundle.putString("pref_ir_long", report.getLongitude());
			bundle.putString("pref_ir_phone", report.getPhoneNum());
			bundle.putString("pref_ir_st_name", report.getStreetName());
			bundle.putString("pref_ir_usr_msg", report.getUserMessage());
			bundle.putString("pref_ir_user_name", report.getUserName());
			bundle.putString("pref_ir_user_email", report.getEmail());

			if (report.getImageUri() != null) {
				bundle.putString("pref_ir_image_uri", report.getImageUri().toString());
			}
		}

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Always replaces the holder's report with one built from the bundle, even when the image
	 * cannot be loaded.
	 */
	private void recreateIncidentReport(Bundle savedInstanceState) {
		Log.d(TAG, "recreateIncidentReport - recreating Incident report from saved instance");

		final IncidentReport report = new IncidentReport();

		report.setFullAddress(savedInstanceState.getString("pref_ir_full_add", null));
		report.setIncident(savedInstanceState.getString("pref_ir_incident", null));
		report.setLandMark(savedInstanceState.getString("pref_ir_landmark", null));
		report.setLatitude(savedInstanceState.getString("pref_ir_lat", null));
		report.setLongitude(savedInstanceState.getString("pref_ir_long", null));
		report.setPhoneNum(savedInstanceState.getString("pref_ir_phone", null));
		report.setStreetName(savedInstanceState.getString("pref_ir_st_name", null));
		report.setUserMessage(savedInstanceState.getString("pref_ir_usr_msg", null));
		report.setUserName(savedInstanceState.getString("pref_ir_user_name", null));
		report.setEmail(savedInstanceState.getString("pref_ir_user_email", null));			

		final String imageUriStr = savedInstanceState.getString("pref_ir_image_uri", null);
		if (imageUriStr != null) {
			try {
				final Uri uri = Uri.parse(imageUriStr);
				if (uri != null) {
					// The Uri is set before decoding, so a decode failure leaves the report with
					// its text fields and Uri but no bitmap.
					report.setImageUri(uri);

					String path = getFilePathFromUri(uri);
					Bitmap bitmap = getResizedBitmap(path, 800, 600);

					// rotate the image according to its EXIF orientation
					bitmap = rotateImage(bitmap, path);

					report.setImage(bitmap);

				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "recreateIncidentReport - error " + e.getMessage());   
			}
		}

		GlobalDataHolder.setIncidentReport(report);

	}


	/**
	 * Results other than RESULT_OK, and any other request code, are ignored. Camera results get
	 * their Uri from the report, set before the camera was launched; gallery results get theirs
	 * from the result intent. Both are decoded at reduced size, rotated, then shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri selectedImage;

		if (requestCode == Constants.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

			// get from global data holder
			if (GlobalDataHolder.getIncidentReport() != null) {

				// Get image Uri from incident report
				selectedImage = GlobalDataHolder.getIncidentReport().getImageUri();

				if (selectedImage != null) {
					try {

						String path = getFilePathFromUri(selectedImage);
						Bitmap bitmap = getResizedBitmap(path, 800, 600);

						// rotate the image according to its EXIF orientation
						bitmap = rotateImage(bitmap, path);

						displayIncidentReportImage(bitmap);

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Unable to load the selected image", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), "Imaging processing failed", Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(getActivity(), "Imaging capturing failed, try again", Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == Constants.ACTIVITY_SELECT_IMAGE_CODE && resultCode == Activity.RESULT_OK) {

			if (data != null) { 
				// This branch does not set the report's image Uri, so only the bitmap is stored
				// for a gallery pick; onSaveInstanceState and onPause keep whatever Uri the report
				// already had.
				selectedImage = data.getData();
				if (selectedImage != null) {
					try {

						// A content Uri has no file path of its own, so the path is looked up
						// through the content resolver before decoding.
						String path = getGalleryPathFromURI(selectedImage);
						Bitmap bitmap = getResizedBitmap(path, 800, 600);

						// rotate the image according to its EXIF orientation
						bitmap = rotateImage(bitmap, path);

						displayIncidentReportImage(bitmap);

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Unable to load the selected image", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), "Imaging loading failed", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Queries the Uri with no projection, moves to the first row and reads its DATA column, the
	 * image's file path. The cursor must be non-null and have at least one row.
	 */
	public String getGalleryPathFromURI(Uri contentUri) {

		String result = null;
		if (contentUri != null) {
			Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
			cursor.moveToFirst(); 
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}

		return result;

	}

	public String getFilePathFromUri(Uri uri) {

		String result = null;
		if (uri != null) {
			File fl = new File(uri.getPath());
			result = fl.getAbsolutePath();		
		}

		return result;

	}

	/**
	 * Reads the EXIF orientation from the file and rotates by 90, 180 or 270 degrees. Any other
	 * value, flips included, uses an identity matrix. A 90 degree turn swaps the sides, so 800x600
	 * becomes 600x800. On any exception, such as an unreadable file or a null src, src is returned
	 * as it is.
	 */
	private Bitmap rotateImage(Bitmap src, String path) {

		Bitmap rotated = src;

		try {
			
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Log.d("EXIF", "Exif: " + orientation);
			Matrix m = new Matrix();

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				m.postRotate(90);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				m.postRotate(180);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				m.postRotate(270);
			}

			// The true flag filters the pixels while the matrix is applied.
			rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
					m, true);

		} catch (Exception e) {

		}
		
		return rotated;
	}
	
	/**
	 * Cancelling the dialog, for example with the back key, also closes the host.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
        	callback.closeActivity();
        }
    }
	
	/**
	 * A null bitmap changes nothing. Otherwise it goes into the report as well as the view, and
	 * that is what makes sendReport choose the upload with the image.
	 */
	private void displayIncidentReportImage(Bitmap bitmap) {
		final ImageView imgView = (ImageView) view.findViewById(R.id.img_ir_photo);
		if (bitmap != null) {
			GlobalDataHolder.getIncidentReport().setImage(bitmap);
			imgView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Scales to the given width and derives the height from the aspect ratio; bitmapHeight is not
	 * used. Example: 1600x1200 at width 800 gives floor(1200*0.5)=600, so 800x600.
	 */
	private Bitmap getResizedBitmap(Bitmap image, int bitmapWidth, int bitmapHeight) {
		int bwidth = image.getWidth();
		int bheight = image.getHeight();
		int new_width = bwidth;
		int new_height = bheight;

		// resize using the width only, keeping the aspect ratio
		new_width = bitmapWidth;
		new_height = (int) Math.floor(bheight*((double)new_width/(double)bwidth));

		Bitmap newbitMap = Bitmap.createScaledBitmap(image, new_width, new_height, true);

		return newbitMap;
	}

	/**
	 * Decodes in two passes. The first reads only the size, and the second decodes with a sample
	 * size equal to the smaller whole-number ratio. Example: 3264x2448 with target 800x600 gives
	 * min(4,4)=4, about 816x612. A photo smaller than the target gives 0, and the decoder treats
	 * that like 1, so the image is decoded at full size.
	 */
	private Bitmap getResizedBitmap(String path, int targetW, int targetH) {

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

		return bitmap;
	}

	/**
	 * Call setReport and setContext before execute. The upload runs in doInBackground and the
	 * returned text is shown as a toast in onPostExecute. The toast uses the stored context rather
	 * than the fragment, because sendReport dismisses the dialog right after starting the task.
	 */
	private class SendReportTask extends AsyncTask<String, Void, String> {

		private IncidentReport report;
		private Context context;

		public void setReport(IncidentReport report) {
			this.report = report;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... param) {

			String resultData = null;

			// "0" selects the upload with the image and "1" the text-only post; any other value
			// returns null.
			final String sendType = param[0];

			if (sendType != null) {

				if (sendType.equals("0")) {
					// send image and data
					resultData = sendImageAndData(report);
				} else if (sendType.equals("1")) {
					// send data only
					resultData = sendOnlyData(report);
				}
			}

			return resultData;

		}

		@Override
		protected void onPostExecute(String result) {	       
			// show the result
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();	     	       
		}


		/**
		 * Builds a form body through HTTPUtil and writes it to a connection with output enabled,
		 * which HTTP connections send as a POST. Only the first parameter is passed false for a
		 * leading ampersand. Optional fields are added only when non-null. The response lines are
		 * joined with newline endings.
		 */
		public String sendOnlyData(IncidentReport report) {

			BufferedReader reader = null;
			String result = null;

			try {
				String urlTarget = "https://btp-reports.example/reporttrafficV2?&appversioncode=34";

				StringBuffer buffer = new StringBuffer();

				addRequestParam(buffer, "incident", report.getIncident(), false);
				addRequestParam(buffer, "name", report.getUserName(), true);
				addRequestParam(buffer, "phone", report.getPhoneNum(), true);
				addRequestParam(buffer, "email", report.getEmail(), true);

				if (report.getStreetName() != null) {
					addRequestParam(buffer, "stname", report.getStreetName(), true);
				}

				if (report.getFullAddress() != null) {
					addRequestParam(buffer, "addrress", report.getFullAddress(), true);
				}

				if (report.getLandMark() != null) {
					addRequestParam(buffer, "landmark", report.getLandMark(), true);
				}

				if (report.getLatitude() != null) {
					addRequestParam(buffer, "lat", report.getLatitude(), true);
				}

				if (report.getLongitude() != null) {
					addRequestParam(buffer, "long", report.getLongitude(), true);
				}

				if (report.getUserMessage() != null) {
					addRequestParam(buffer, "userMessage", report.getUserMessage(), true);
				}

				// Added on every post from this method; the image path never sends it.
				addRequestParam(buffer, "noImage", "true", true);

				URL url= new URL(urlTarget);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(buffer.toString());
				wr.flush();
				wr.close();

				// Get the server response 			
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;

				// Read Server Response
				while((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				result = sb.toString();

			} catch(Exception ex) {
				ex.printStackTrace();
				// Any failure, including an HTTP error status that makes getInputStream throw,
				// ends in this generic message.
				result = "Something went wrong on the server, please try again";

			} finally {
				try {
					reader.close();
				} catch (Exception ex) {}
			}

			return result;
		}

		/**
		 * Makes two requests: getImageUploadUrl first fetches the upload address, then the report
		 * is posted there as multipart. The bitmap is compressed to JPEG at the quality from
		 * BTPPreferences and named phone_incident_millis.jpg. Only a 200 response body is
		 * returned, with its lines joined without separators; other statuses return a message that
		 * includes the code.
		 */
		public String sendImageAndData(IncidentReport report) {

			String response = null;
			HttpClient httpclient = new DefaultHttpClient();
			BufferedReader reader = null;

			try {
				// A null URL here makes the HttpPost constructor throw, which ends in the generic
				// message in the catch below.
				String url = getImageUploadUrl();
				HttpPost httppost = new HttpPost(url);
				Bitmap bmp = report.getImage();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, BTPPreferences.getImageCompRatio(), bos);

				byte[] data = bos.toByteArray();

				StringBuilder builder = new StringBuilder();
				HttpResponse httpResponse;

				String imageName = report.getPhoneNum() + "_" + report.getIncident() + "_" + System.currentTimeMillis() + ".jpg";
				ByteArrayBody bab = new ByteArrayBody(data, "image/jpg", imageName);
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("incident",  new StringBody(report.getIncident()));
				reqEntity.addPart("name",  new StringBody(report.getUserName()));
				reqEntity.addPart("phone",  new StringBody(report.getPhoneNum()));
				reqEntity.addPart("email",  new StringBody(report.getEmail()));
				reqEntity.addPart("btpReportTrafficKey", bab);

				if (report.getStreetName() != null) {
					reqEntity.addPart("stname",  new StringBody(report.getStreetName()));
				}

				if (report.getFullAddress() != null) {
					reqEntity.addPart("addrress",  new StringBody(report.getFullAddress()));
				}

				if (report.getLandMark() != null) {
					reqEntity.addPart("landmark",  new StringBody(report.getLandMark()));
				}

				if (report.getLatitude() != null) {
					reqEntity.addPart("lat",  new StringBody(report.getLatitude()));
				}

				if (report.getLongitude() != null) {
					reqEntity.addPart("long",  new StringBody(report.getLongitude()));
				}

				if (report.getUserMessage() != null) {
					reqEntity.addPart("userMessage", new StringBody(report.getUserMessage()));
				}

				httppost.setEntity(reqEntity);
				httpResponse = httpclient.execute(httppost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				builder = new StringBuilder();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity resEntity = httpResponse.getEntity();
					InputStream content = resEntity.getContent();
					reader = new BufferedReader(new InputStreamReader(content));

					String line;

					// Read Server Response
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}

					response = builder.toString();
					Log.v("Getter", "Your data: " + builder.toString()); //response data

				} else {
					Log.e("Getter", "request failed with code " + statusCode);
					response = "Something went wrong on the server, please try again. Code: " + statusCode;
				}

			} catch(Exception ex) {
				ex.printStackTrace();
				response = "Something went wrong on the server, please try again";

			} finally {
				try {
					reader.close();
				} catch (Exception ex) {}
				// Shuts down the client created for this one upload; getImageUploadUrl uses its
				// own client.
				httpclient.getConnectionManager().shutdown();
			}

			return response;
		}

		/**
		 * Makes a GET to the report endpoint. BasicResponseHandler returns the body as a string
		 * and throws for status codes of 300 and above. The URL is the text between the first and
		 * second '=': "u=X" gives X, and "a=b=c" gives b. Returns null when there is no '=' or any
		 * exception occurs.
		 */
		private String getImageUploadUrl() {
			HttpClient client = new DefaultHttpClient(); 
			String responseString = null;
			String url = null;

			try {
				String requestUrl = "https://btp-reports.example/reporttrafficV2?&appversioncode=34";
				HttpGet httpget = new HttpGet(requestUrl);

				ResponseHandler <String> responseHandler = new BasicResponseHandler();
				responseString = client.execute(httpget, responseHandler);

				if (responseString != null) {

					// the upload URL follows the first '='
					String[] tokens = responseString.split("=");

					if (tokens != null && tokens.length > 1) {
						url = tokens[1];
					}

				}

			} catch(Exception ex) {				
				ex.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}

			return url;
		}

		/**
		 * Passes the call straight to HTTPUtil so the request builders above can share one helper.
		 */
		private void addRequestParam(StringBuffer buffer, String param,
				String value, boolean leadWithAndSymbol) {
			HTTPUtil.addRequestParam(buffer, param, value, leadWithAndSymbol);
		}
	}

	/**
	 * Picks "0" when the report has a bitmap and "1" otherwise. The first toast shows at once and
	 * the server reply comes as a second toast when the task ends. The dialog is dismissed and the
	 * host closed even when there is no report, while the upload keeps running in the task.
	 */
	public void sendReport(View view) {

		IncidentReport report = GlobalDataHolder.getIncidentReport();

		if (report != null) {

			Context context = view.getContext();
			SendReportTask sendReportTask = new SendReportTask();
			sendReportTask.setReport(report);
			sendReportTask.setContext(context);

			if (report.getImage() != null) {
				// send report with image
				sendReportTask.execute("0");
			} else {
				// send report with data only
				sendReportTask.execute("1");
			}

			Toast.makeText(getActivity(), "Thank you, your report is being uploaded...", Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(getActivity(), "Cannot report Traffic as the data is incomplete", 
					Toast.LENGTH_LONG).show();
		}
		
		dismiss();
		if (callback != null) {
			callback.closeActivity();
		}
	}
}
