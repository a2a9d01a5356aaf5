/*
 * Builds list rows for one page's posts. Each getView call inflates a fresh row and fills it from
 * the post at that position in the page's post list, which is also the list handed to the
 * ArrayAdapter superclass. Broadcast posts get a pale yellow background and a fixed label in place
 * of the creation time, and alert posts show an alert icon. A nested AsyncTask can fetch a bitmap
 * from a URL off the main thread and put it into an ImageView when done.
 */
package com.torrora.android.apps.fb.btp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FBPageArrayAdapter extends ArrayAdapter<FBPagePost> {

	private final Context context;
	private final FBPage page;
	private static String TAG = "FBPageCursorAdapter";

	public FBPageArrayAdapter(Context context, FBPage inPage) {
		super(context, R.layout.fb_page_post, inPage.getFBPagePosts());
		this.context = context;
		this.page = inPage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call rather than reusing convertView; attachToRoot is
		// false because the ListView adds the row itself.
		View rowView = inflater.inflate(R.layout.fb_page_post, parent, false);

		TextView lblTime = (TextView) rowView.findViewById(R.id.lbl_fpp_time);
		TextView textTime = (TextView) rowView.findViewById(R.id.txt_fpp_time);
		TextView textMessage = (TextView) rowView
				.findViewById(R.id.txt_fpp_message);
		ImageView imgAlert = (ImageView) rowView.findViewById(R.id.img_fpp_alert);

		// The position indexes page.getFBPagePosts(), the same list given to super, so rows match
		// adapter items only while both refer to that list.
		if (page.getFBPagePosts().get(position).isSystemBroadCast()) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.brodcast_msg_back_color_pale_yellow));
			lblTime.setText("Broadcast Message");
			textTime.setText("");
		} else {
			// In this branch lblTime keeps whatever text the layout gives it.
			textTime.setText(page.getFBPagePosts().get(position)
					.getCreatedTime());
		}

		textMessage.setText(page.getFBPagePosts().get(position).getMessage());
		if (page.getFBPagePosts().get(position).isAlert()) {
			imgAlert.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so message layout does not shift between alert and
			// plain rows.
			imgAlert.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	void loadImage(ImageView imgView, String imgUrl) {
		// A null URL starts no task and leaves the ImageView unchanged.
		if (imgUrl != null)
			new DownloadImageTask(imgView).execute(imgUrl);
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownloadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/**
		 * Only the first URL is used; any exception is logged and null is returned.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} finally {
				// The stream is closed in finally even when opening succeeded but decoding failed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread; a null result clears the image.
			imageView.setImageBitmap(result);
		}
	}

}
