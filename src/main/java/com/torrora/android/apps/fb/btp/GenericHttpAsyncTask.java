/*
 * Performs one HTTP GET on a background thread and hands the body or an error string to a callback
 * on the main thread. doInBackground writes its outcome into finalResponse or error, and
 * onPostExecute reads those fields afterwards, so the two fields are the only hand-off between the
 * threads.
 */
package com.torrora.android.apps.fb.btp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenericHttpAsyncTask extends AsyncTask<URL, Void, Void> {

	/**
	 * onFailure receives one of three shapes: a body starting with "ERROR", "Status Code - N", or
	 * "Internal Error - message".
	 */
	public interface GenericHttpCallback {
		public void onSuccess(String response);
		public void onFailure(String responseError);
	}
	
	private GenericHttpCallback callback;
	private String finalResponse = null;
	private String error = null;
	
	public GenericHttpAsyncTask(GenericHttpCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Void doInBackground(URL... urls) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			// Only the first URL is requested; a URISyntaxException from toURI falls into the
			// catch below.
			HttpGet httpGet = new HttpGet(urls[0].toURI());
			HttpResponse response;
			response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// readLine strips line ends, so a body of "a\nb" is delivered as "ab".
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String resp = builder.toString();
				Log.d("Getter", "Your data: " + builder.toString());
				// A 200 response whose body begins with ERROR is still treated as a failure.
				if (resp.startsWith("ERROR")) {
					finalResponse = null;
					error = resp;
					return null;
				} else {
					error = null;
					finalResponse = resp;
					return null;
				}
			} else {
				Log.e("Getter", "request failed with code " + statusCode);
				error = "Status Code - " + statusCode ;
			}
		} catch (Exception e) {
			Log.e("Getter", "Internal Error - " + e.getMessage());
			e.printStackTrace();
			error = "Internal Error - " + e.getMessage();
		} finally {
			// Runs on every path, including the early returns above, so the client's connections
			// are always released.
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void results){
		super.onPostExecute(results);
		
		// A success result takes priority; error is only consulted when no body was stored.
		if(finalResponse != null){
			callback.onSuccess(finalResponse);			
		} else if(error != null){
			callback.onFailure(error);
		}
		
	}
}
