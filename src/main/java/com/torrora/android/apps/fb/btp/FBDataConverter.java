/*
 * Turns Graph API post listings into FBPagePost entries on an FBPage, and copies paging URLs and
 * the page phone number onto it. Each post-adding entry point ends in the JSONArray overload of
 * addPosts. That overload reads message, creation time, id and object id from each item, stores
 * only posts with a non-blank message, and re-sorts the page. A post with an object id also fires
 * an asynchronous Graph request, and its callback later fills in embed HTML or a picture URL on
 * that same object. JSON errors are printed and swallowed, so callers get a partly filled page
 * instead of an exception.
 */
package com.torrora.android.apps.fb.btp;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBDataConverter {
	/**
	 * Delegates with isBroadcast false, so the posts are stored as regular page posts.
	 */
	private static void addPosts(FBPage fbPage, GraphObject model) {
		
		addPosts(fbPage, model, false);
	}

	/**
	 * A null model, or one without "data", adds nothing, but the finally block still re-sorts the
	 * page.
	 */
	private static void addPosts(FBPage fbPage, GraphObject model, boolean isBroadcast) {
		try {
			if (model != null && model.getInnerJSONObject() != null
					&& model.getInnerJSONObject().has("data")) {
				JSONArray array = model.getInnerJSONObject().getJSONArray("data");
				addPosts(fbPage, array, isBroadcast);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			fbPage.sortPosts();
		}
	}

	/**
	 * Sorting sits in finally, so it still runs when a malformed item throws midway; items before
	 * it stay added and the rest of the array is dropped.
	 */
	private static void addPosts(FBPage fbPage, JSONArray array, boolean isBroadcast) {
		try {
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					boolean isPostAdded = false;
					JSONObject obj = array.getJSONObject(i);
					FBPagePost pagePost = new FBPagePost();
					
					if(obj != null && obj.has(FBDataFetcher.FIELD_MESSAGE)){
						System.out.println("JSON -- > "+obj);
						String msgTmp = obj.getString(FBDataFetcher.FIELD_MESSAGE);
						if (msgTmp != null && msgTmp.trim().length() > 0) {
							pagePost.setMessage(msgTmp);
							// Only a non-blank message makes the post eligible; an item with just
							// an id or object id is parsed but never stored.
							isPostAdded = true;
						}
					}

					if(obj != null && obj.has(FBDataFetcher.FIELD_CREATED_TIME)){
						String timeFormatted = DateUtil.formatDate(obj.getString(FBDataFetcher.FIELD_CREATED_TIME));
						long timeInMiliSec = DateUtil.getDateInMiliSeconds(obj.getString(FBDataFetcher.FIELD_CREATED_TIME));
						pagePost.setCreatedTime(timeFormatted);
						pagePost.setCreatedTimeInMiliSecond(timeInMiliSec);
					}

					if(obj != null && obj.has(FBDataFetcher.FIELD_ID)){
						String idTmp = obj.getString(FBDataFetcher.FIELD_ID);
						if (idTmp != null && idTmp.trim().length() > 0) {
							// Post ids have the form "<pageId>_<postId>"
							String[] idTmpArr = idTmp.split("_");
							// Example: "123_456" splits into ["123","456"] and sets id 456; an id
							// without an underscore leaves the post id unset.
							if (idTmpArr != null && idTmpArr.length > 1) {
								pagePost.setId(Long.valueOf(idTmpArr[1]));
							}
						}
					}
					
					if(obj != null && obj.has(FBDataFetcher.FIELD_OBJECT_ID)){
						Long objectId = obj.getLong(FBDataFetcher.FIELD_OBJECT_ID);
						if (objectId != null) {
							pagePost.setObjectId(objectId);
							// The lookup is asynchronous and runs even for items dropped below for
							// lacking a message; its result lands on this object after it has been
							// stored and sorted.
							loadObjectIDDetails(objectId, pagePost);
						}
					}

					if (isPostAdded) {
						pagePost.setSystemBroadCast(isBroadcast);
						fbPage.putFBPagePost(pagePost);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}  finally {
			fbPage.sortPosts();
		}
	}

	/**
	 * Requests "/<objectId>" with the active session. On success it prefers embed_html; otherwise,
	 * when a picture field exists, it builds the URL from GRAPH_API_URL_PREFIX, e.g. prefix +
	 * "789/picture". Errors are only logged.
	 */
	private static void loadObjectIDDetails(final Long objectId, final FBPagePost pagePost) {
		if(objectId != null){
			String requestPath = "/"+objectId;
			Request request = new Request(Session.getActiveSession(), requestPath, null, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject graphObject = response.getGraphObject();

					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e("Error", error.getErrorMessage());
					} else {
						try {
							if (graphObject != null && graphObject.getInnerJSONObject() != null) {
								JSONObject obj = graphObject.getInnerJSONObject();
								if(obj != null){
									if(obj.has(FBDataFetcher.FIELD_EMBED_HTML)){
										pagePost.setEmbeddedHTML(obj.getString(FBDataFetcher.FIELD_EMBED_HTML));
									} else if(obj.has(FBDataFetcher.FIELD_PICTURE)){
										String url = FBDataFetcher.GRAPH_API_URL_PREFIX+objectId+"/"+FBDataFetcher.FIELD_PICTURE;
										pagePost.setImgUrl(url);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	public static void addAllPosts(FBPage fbPage, GraphObject model) {
		try {
			addPosts(fbPage, model);
			// addPosts has already run, so posts stay stored even if paging parsing throws; a
			// paging object without "next" throws before either setter runs.
			if (model != null && model.getInnerJSONObject().has("paging")) {
				fbPage.setLoadMoreReqString(model.getInnerJSONObject().getJSONObject("paging").getString("next"));
				fbPage.setRefreshPostsReqString(model.getInnerJSONObject().getJSONObject("paging").getString("previous"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addAllPosts(FBPage fbPage, JSONObject model) {
		JSONArray array = null;
		try {
			if (model != null) {
				// A missing "data" key throws here, which skips both the posts and the paging
				// URLs.
				array = model.getJSONArray("data");
				addPosts(fbPage, array, false);

				if (model.has("paging")) {
					fbPage.setLoadMoreReqString(model.getJSONObject("paging").getString("next"));
					fbPage.setRefreshPostsReqString(model.getJSONObject("paging").getString("previous"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates only the "next" URL, leaving the refresh URL from earlier loads intact.
	 */
	public static void addPostsToBottom(FBPage fbPage, GraphObject model) {
		try {
			addPosts(fbPage, model);
			if (model != null && model.getInnerJSONObject().has("paging")) {
				fbPage.setLoadMoreReqString(model.getInnerJSONObject().getJSONObject("paging").getString("next"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart for newer posts: only the "previous" URL is replaced.
	 */
	public static void addPostsToTop(FBPage fbPage, GraphObject model) {
		try {
			addPosts(fbPage, model);
			if (model != null && model.getInnerJSONObject().has("paging")) {
				fbPage.setRefreshPostsReqString(model.getInnerJSONObject().getJSONObject("paging").getString("previous"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void updateBasicDetails(FBPage fbPage, GraphObject model) {
		try {
			if (model != null && model.getInnerJSONObject().has(FBDataFetcher.FIELD_PHONE)) {
				fbPage.setPhoneNumber(model.getInnerJSONObject().getString(FBDataFetcher.FIELD_PHONE));
				if (fbPage.getPhoneNumber() != null) {
					// The phone number is also persisted in preferences. The broad catch absorbs a
					// missing inner JSON object as well as JSON errors.
					BTPPreferences.setBTPPhoneNumber(fbPage.getPhoneNumber());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing, with each stored post flagged as a system broadcast.
	 */
	public static void addSystemBroadcastPosts(FBPage fbPage, GraphObject model) {
		addPosts(fbPage, model, true);
	}
}
