/*
 * Issues Facebook Graph requests for a page's basic details, its posts, newer or older batches of
 * posts, broadcast posts and the current user. Each result goes to the single
 * FBDataFetcherCallBack given at construction. Each load method builds a Request against the
 * active session, and runAsync chooses whether it runs in a RequestAsyncTask or executes while the
 * caller waits. Errors go to errorReceived along with the method name, except in loadUserData,
 * which forwards the user unconditionally, and in the token fetch, which reports only success.
 * Load-more and refresh requests reuse the until or since values pulled from a previously returned
 * paging URL.
 */
package com.torrora.android.apps.fb.btp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FBDataFetcher {
	/**
	 * Graph field and parameter names, shared with FBDataConverter, which reads response items by
	 * these keys.
	 */
	public static String FIELD_ABOUT = "about";
	public static String FIELD_PHONE = "phone";
	public static String FIELD_MESSAGE = "message";
	public static String FIELD_CREATED_TIME = "created_time";
	public static String FIELD_UPDATED_TIME = "updated_time";
	public static String FIELD_ID = "id";
	public static String FIELD_PICTURE = "picture";
	public static String FIELD_FIELDS = "fields";
	public static String FIELD_LIMIT = "limit";
	public static String FIELD_SINCE = "since";
	public static String FIELD_YESTERDAY = "yesterday";
	public static String FIELD_OBJECT_ID = "object_id";
	public static String FIELD_EMBED_HTML = "embed_html";
	
	/**
	 * Resolves to "about,phone", the fields requested for page details.
	 */
	public static String GRAPH_PAGE_BASIC_FIELDS = FBDataFetcher.FIELD_ABOUT+","+FBDataFetcher.FIELD_PHONE;
	/**
	 * Resolves to "message,created_time,id,picture,object_id", the fields requested for every
	 * post.
	 */
	public static String GRAPH_PAGE_FIELDS = FBDataFetcher.FIELD_MESSAGE+","+FBDataFetcher.FIELD_CREATED_TIME+","+FBDataFetcher.FIELD_ID+","+FBDataFetcher.FIELD_PICTURE+","+FBDataFetcher.FIELD_OBJECT_ID;
	public static String GRAPH_PAGE_PARAM_FIELD = FBDataFetcher.FIELD_FIELDS;
	public static String GRAPH_PAGE_PARAM_LIMIT = FBDataFetcher.FIELD_LIMIT;
	public static String GRAPH_PAGE_PARAM_SINCE = FBDataFetcher.FIELD_SINCE;
	public static String GRAPH_PAGE_PARAM_SINCE_YDAY = FBDataFetcher.FIELD_YESTERDAY;
	/**
	 * The trailing slash lets callers append an object id and path directly.
	 */
	public static String GRAPH_API_URL_PREFIX = "https://graph.facebook.com/";

	/**
	 * Downloads the token endpoint body on a background thread; the two fields carry the outcome
	 * to onPostExecute, which runs on the UI thread.
	 */
	private class HttpGetter extends AsyncTask<URL, Void, Void> {
		boolean validAccessToken = true;
		String accessToken = null;

		@Override
		protected Void doInBackground(URL... params) {
			StringBuilder builder = new StringBuilder();
			
			HttpClient client = new DefaultHttpClient();
			
			try {
				// Only the first URL passed to execute is fetched.
				HttpGet httpGet = new HttpGet(params[0].toURI());
				
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				
				if (statusCode == 200) { // Status OK
				    HttpEntity entity = response.getEntity();
				    InputStream content = entity.getContent();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				    String line;
				    // Lines are joined without separators, so a multi-line body becomes one
				    // string.
				    while ((line = reader.readLine()) != null) {
				        builder.append(line);
				    }
				    String finalResponse = builder.toString();
				    Log.v("Getter", "Response received, length " + finalResponse.length());
				    
				    // A body starting with "ERROR" marks failure; otherwise the "access_token="
				    // prefix is removed, e.g. "access_token=XYZ" gives "XYZ".
				    if(finalResponse != null && finalResponse.startsWith("ERROR")){
				    	validAccessToken = false;
				    } else {
				    	accessToken = finalResponse.replace("access_token=", "");
				    }
				    
				} else {
				    Log.e("Getter", "request failed with code " + statusCode);
				    validAccessToken = false;
				}
				
			} catch(Exception e) {
				// Any failure, including URL conversion or I/O, also marks the token invalid.
				e.printStackTrace();
				validAccessToken = false;
			} finally {
				// Runs in finally so the client is shut down on every path.
				client.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failure produces no callback at all. The token is created from the string with all
			// other arguments null.
			if(validAccessToken && callBack != null){
				AccessToken token = AccessToken.createFromExistingAccessToken(accessToken, null, null, null, null);
				callBack.accessTokenReceived(token);
			}
		}

	}
	
	/**
	 * Receives every result, and each load method reports to one specific method. A null model on
	 * newDataReceived or moreDataReceived means no paging URL was available.
	 */
	public interface FBDataFetcherCallBack {
		void userDataReceived(GraphUser user);
		void accessTokenReceived(AccessToken accessToken);
		void systemBroadCastReceived(GraphObject model);
		void errorReceived(FacebookRequestError error, String methodName);
		void pageDataReceived(GraphObject model);
		void moreDataReceived(GraphObject model);
		void newDataReceived(GraphObject model);
		void pageBasicDetailsReceived(GraphObject model);
	}

	private FBDataFetcherCallBack callBack;


	public FBDataFetcher(FBDataFetcherCallBack callBack) {
		this.callBack = callBack;
	}
	
	/**
	 * Starts the token download; a result arrives through accessTokenReceived only when the body
	 * is valid.
	 */
	public void getAccessToken(){
		String tokenUrl = "https://api.example/fbAccess?reqType=GET_FB_ACCESS_TOKEN&appversioncode=34";
		HttpGetter getter = new HttpGetter();
		URL url = null;
		try {
			url = new URL(tokenUrl);
			getter.execute(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	

	public void loadUserData(boolean runAsync) {
		Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// The response error is not checked, so this is called on failure too and
				// errorReceived is never raised.
				callBack.userDataReceived(user);
			}
		});

		// With false, the request runs on the calling thread and blocks until it completes.
		if (runAsync) {
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			Request.executeAndWait(request);
		}
	}
	
	/**
	 * Requests "/<pageName>/" with only the about and phone fields; the result goes to
	 * pageBasicDetailsReceived.
	 */
	public void loadPageBasicDetials(String pageName, boolean runAsync) {
		Bundle params = new Bundle();
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_FIELD, FBDataFetcher.GRAPH_PAGE_BASIC_FIELDS);
		
		String requestPath = "/"+pageName+"/";
		Request request = new Request(Session.getActiveSession(), requestPath, params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject graphObject = response.getGraphObject();
				FacebookRequestError error = response.getError();
				if (error != null) {
					Log.e("Error", error.getErrorMessage());
					callBack.errorReceived(error, "loadPageBasicDetials");					
				} else {
					callBack.pageBasicDetailsReceived(graphObject);
				}
			}
		});

		if (runAsync) {
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			Request.executeAndWait(request);
		}
	}
	
	/**
	 * Fetches the first batch of posts, capped by the limit stored in preferences, and reports it
	 * through pageDataReceived.
	 */
	public void loadPagePosts(String pageName, boolean runAsync) {
		Bundle params = new Bundle();
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_FIELD, FBDataFetcher.GRAPH_PAGE_FIELDS);
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_LIMIT, BTPPreferences.getFBPostLimit());
		
		String requestPath = "/"+pageName+"/posts";
		Request request = new Request(Session.getActiveSession(), requestPath, params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject graphObject = response.getGraphObject();
				FacebookRequestError error = response.getError();
				if (error != null) {
					Log.e("Error", error.getErrorMessage());
					callBack.errorReceived(error, "loadPagePosts");
				} else {
					callBack.pageDataReceived(graphObject);
				}
			}
		});

		if (runAsync) {
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			Request.executeAndWait(request);
		}
	}

	/**
	 * Fetches newer posts using the since value parsed from reqString. With no reqString,
	 * newDataReceived(null) is sent first, then a full reload follows whose result comes through
	 * pageDataReceived.
	 */
	public void refreshPageData(String pageName, String reqString, boolean runAsync) {
		if (reqString != null && reqString.length() > 0) {
			Bundle params = new Bundle();
			params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_FIELD, FBDataFetcher.GRAPH_PAGE_FIELDS);
			params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_LIMIT, BTPPreferences.getFBPostLimit());
			params.putAll(getDynamicParamsForRefresh(reqString));
			
			String requestPath = "/"+pageName+"/posts";
			Request request = new Request(Session.getActiveSession(), requestPath, params, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject graphObject = response.getGraphObject();

					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e("Error", error.getException().getMessage());
						error.getException().printStackTrace();
						callBack.errorReceived(error, "refreshPageData");
					} else {
						callBack.newDataReceived(graphObject);
					}
				}
			});

			if (runAsync) {
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} else {
				Request.executeAndWait(request);
			}
		} else {
			callBack.newDataReceived(null);
			loadPagePosts(pageName, runAsync);
		}
	}

	/**
	 * Fetches older posts using the until value parsed from reqString. Without a reqString, no
	 * request is sent and moreDataReceived gets a null model.
	 */
	public void loadMorePageData(String pageName, String reqString, boolean runAsync) {
		if (reqString != null && reqString.length() > 0) {
			Bundle params = new Bundle();
			params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_FIELD, FBDataFetcher.GRAPH_PAGE_FIELDS);
			params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_LIMIT, BTPPreferences.getFBPostLimit());
			params.putAll(getDynamicParamsForLoadMore(reqString));

			String requestPath = "/"+pageName+"/posts";
			
			Request request = new Request(Session.getActiveSession(), requestPath, params, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject graphObject = response.getGraphObject();
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e("Error", error.getException().getMessage());
						error.getException().printStackTrace();
						callBack.errorReceived(error, "loadMorePageData");
					} else {
						callBack.moreDataReceived(graphObject);
					}
				}
			});
 
			if (runAsync) {
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} else {
				Request.executeAndWait(request);
			}

		} else {
			callBack.moreDataReceived(null);
		}
	}

	private Bundle getDynamicParamsForLoadMore(String reqString) {
		Bundle params = new Bundle();
		String graphUrl = "https://graph.facebook.com";
		String plainStr = reqString.replace(graphUrl, "");
		String[] tokenArr = plainStr.split("&");
		if (tokenArr != null && tokenArr.length > 0) {
			for (String pair : tokenArr) {
				String[] keyValue = pair.split("=");
				if (keyValue != null && keyValue.length == 2) {
					if (keyValue[0].startsWith("until")) {
						params.putString(keyValue[0], keyValue[1]);
					}
				}
			}
		}
		return params;
	}

	/**
	 * Same parsing as getDynamicParamsForLoadMore, but keeps keys starting with "since", e.g.
	 * "...&since=1400000000" yields since=1400000000.
	 */
	private Bundle getDynamicParamsForRefresh(String reqString) {
		Bundle params = new Bundle();
		String graphUrl = "https://graph.facebook.com";
		String plainStr = reqString.replace(graphUrl, "");
		String[] tokenArr = plainStr.split("&");
		if (tokenArr != null && tokenArr.length > 0) {
			for (String pair : tokenArr) {
				String[] keyValue = pair.split("=");
				if (keyValue != null && keyValue.length == 2) {
					if (keyValue[0].startsWith("since")) {
						params.putString(keyValue[0], keyValue[1]);
					}
				}
			}
		}
		return params;
	}
	
	/**
	 * Reads posts from the broadcast page with since set to the literal "yesterday"; the result
	 * goes to systemBroadCastReceived.
	 */
	public void loadSystemBroadcasts(boolean runAsync){
		Bundle params = new Bundle();
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_FIELD, FBDataFetcher.GRAPH_PAGE_FIELDS);
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_LIMIT, BTPPreferences.getFBPostLimit());
		params.putString(FBDataFetcher.GRAPH_PAGE_PARAM_SINCE, FBDataFetcher.GRAPH_PAGE_PARAM_SINCE_YDAY);
		String requestPath = "/" + Constants.BTP_APP_BROADCAST_PAGE_ID + "/posts";
		Request request = new Request(Session.getActiveSession(), requestPath ,params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
            	GraphObject graphObject = response.getGraphObject();
				FacebookRequestError error = response.getError();
				if (error != null) {
					Log.e("Error", error.getErrorMessage());
					callBack.errorReceived(error, "loadSystemBroadcasts");
				} else {
					callBack.systemBroadCastReceived(graphObject);
				}
            }
        });
 
		if (runAsync) {
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			Request.executeAndWait(request);
		}
	}
	
}
