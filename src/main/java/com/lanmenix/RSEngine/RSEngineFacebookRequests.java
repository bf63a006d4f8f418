/*
 * Defines the concrete Facebook operations as subclasses of ShareFacebookRequest; ShareFacebook
 * creates each one and places it on the ShareFacebookObject queue. Graph requests get their method
 * and path in the constructor and override requestDidLoad. There they turn the parsed response map
 * into a quoted "id":"value" style string before handing it to the base handler. Requests that
 * override performRequest post their work with runOnUiThread and report through the
 * handleExternalRequest callbacks of fb. A friend picture takes two steps: the Graph request
 * obtains a url, then queues a download request that writes the file and reports under the
 * caller's original id.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSEngineFacebookRequests {

	public static class RSFacebookPostFeedRequest extends ShareFacebookRequest {
		
		/**
		 * Builds the me/feed POST parameters from the feed options; picture is added only when
		 * postImg is non-null, so a feed without an image sends four parameters.
		 */
		public RSFacebookPostFeedRequest(String _requestId, ShareFacebookFeed options) {
			super(_requestId, "POST", "me/feed", null);
			Map<String, String> params = new HashMap<String, String>();
			params.put("link", options.appLink);
			params.put("name", options.appName);
			params.put("caption", "by Sample Games");
			params.put("description", options.postDescription);

			if (options.postImg != null) {
				params.put("picture", options.postImg);
			}

			setRequestParameters(params);
		}
		
		/**
		 * Runs the inherited request directly, bypassing the permission check in the overriding
		 * performRequest below, which calls this once publish_stream is granted.
		 */
		public void performOriginalRequest(final Activity activity, final ShareFacebookObject fb)
		{
			super.performRequest(activity, fb);
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb)
		{
			final RSFacebookPostFeedRequest request = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();
					// With no active session the post fails, so the queue moves on.
					if (session != null) {
						// Without publish_stream, permissions are requested and the post is not
						// sent in this call; the login callback runs it again once they are granted.
						if (!session.getPermissions().contains("publish_stream")) {
							
							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList("publish_stream"));
						
							session.requestNewPublishPermissions(newPermissionsRequest);

						} else {
							request.performOriginalRequest(activity, fb);
						}
						
					} else {
						fb.handleExternalRequestFailed(request.requestId, new FacebookRequestError(-1, "facebook", "no active session"));
					}
				}
			});
		}
		
	}
	
	/**
	 * performRequest is overridden without calling super, so the work is the requests WebDialog it
	 * builds rather than a Graph call on the "NA" path.
	 */
	public static class RSFacebookSendRequestToUserDialogRequest extends ShareFacebookRequest {
		String message;
		String to;
		String filter;
		String title;
		
		RSFacebookSendRequestToUserDialogRequest(String _message, String _to, String _filter, String _title, String _requestId) {
			super(_requestId, "GET", "NA", null);
			message = _message;
			to = _to;
			filter = _filter;
			title = _title;
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			// create a couple of references for closure
			final String _requestId = requestId;
			final Activity _activity = activity;

			// Maps the dialog outcome to one callback. It is loaded when there is no error and
			// values is null or names a request or first recipient. It is cancelled when values
			// names neither, when the user cancels, or when the service error code is 4201. Every
			// other error is failed.
			WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {

					if (error == null) {
						// When the send button is clicked, values contains the request id
						// sent back from Facebook, along with the list of people the request
						// was sent to.
						boolean isCanceled = false;
						if ( values != null ) {
							// A bundle with only unrelated keys gives true; one holding "request"
							// gives false.
							isCanceled = !values.containsKey("request") && !values.containsKey("to[0]");
						}
						
						if (isCanceled) {
							fb.handleExternalRequestCancelled(_requestId);
						} else {
							fb.handleExternalRequestLoaded(_requestId, null, null);
						}
						
					} else if (error instanceof FacebookOperationCanceledException) {
						fb.handleExternalRequestCancelled(_requestId);
						
					} else if (error instanceof FacebookServiceException) {
					    int code = ((FacebookServiceException) error).getRequestError().getErrorCode();
					    if ( code == 4201 ) {
					    	fb.handleExternalRequestCancelled(_requestId);
					    } else {
							fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "RequestToUserDialog failed"));
					    }
					} else {
						fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "RequestToUserDialog failed"));
					}
				}
			};
			
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The active session is read here on the UI thread when the dialog is shown,
					// not when the request was queued; title is applied only when non-null.
					WebDialog.RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder(_activity,
							Session.getActiveSession());
					requestsDialogBuilder.setMessage(message);
					requestsDialogBuilder.setTo(to);
				    if ( title != null ) requestsDialogBuilder.setTitle(title);
					
					// send the request
					WebDialog requestsDialog = requestsDialogBuilder.build();
					requestsDialog.setOnCompleteListener(listener);
					requestsDialog.show();
				}
			});
			
		}
	}
	

	/**
	 * Second step of a picture fetch: RSFacebookGetFriendPictureRequest queues it with the picture
	 * url, the target path and the result string to report, under the caller's id.
	 */
	public static class RSFacebookDownloadFriendPictureRequest extends ShareFacebookRequest {

		String url;
		String path;
		String resultStr;

		RSFacebookDownloadFriendPictureRequest(String _urlToDownload, String _pathToSave, String _resultString, String _requestId) {
			super(_requestId, "GET", "NA", null);
			url  = _urlToDownload;
			path = _pathToSave;
			resultStr = _resultString;
		}

		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			final RSFacebookDownloadFriendPictureRequest request = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The download runs on its own; onPostExecute reports its result on the UI
						// thread.
						new DownloadFriendPictureHttpRequest(request.requestId, fb).execute(request.url,
								request.path);
					} catch (Exception e) {
						// A failure to start is reported silently, separately from the
						// onPostExecute failure path.
						request.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to load picture"), fb);
					}
				}
			});
		}

		/**
		 * Inner, non-static task, so onPostExecute reads resultStr from the enclosing request.
		 * execute must receive the url and then the path; the Boolean result says whether the file
		 * was written.
		 */
		class DownloadFriendPictureHttpRequest extends AsyncTask<String, Void, Boolean> {

			private final String requestId;
			private final ShareFacebookObject refFbo;

			public DownloadFriendPictureHttpRequest(String rid, ShareFacebookObject fbo)
			{
				requestId = rid;
				refFbo = fbo;
			}

			@Override
			protected Boolean doInBackground(String... params) {
				final BasicHttpParams baseParams = new BasicHttpParams();
				// Connection and read timeouts of 10000 ms each bound how long the background
				// thread can block.
				HttpConnectionParams.setConnectionTimeout(baseParams, 10000);
				HttpConnectionParams.setSoTimeout(baseParams, 10000);
				final HttpClient httpclient = new DefaultHttpClient(baseParams);

				boolean success = false;
				try {
					String uri  = params[0];
					String pathToSave = params[1];
					final HttpUriRequest request = new HttpGet(uri);

					// Execute request and verifies response
					HttpResponse response = httpclient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					// Only status 200 writes the file; any other status closes the body stream and
					// throws an IOException that the catch below absorbs, so success stays false.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						File f = new File(pathToSave);
						// Creates missing parent directories so the FileOutputStream can open the
						// path.
						f.getParentFile().mkdirs();

						final FileOutputStream fos = new FileOutputStream(new File (pathToSave));
						// finally closes the stream even when writeTo fails; success is set only
						// after the whole entity was written.
						try {
							response.getEntity().writeTo(fos);
						} finally {
							fos.close();
						}
						success = true;
					}
					else {
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}

				} catch (ClientProtocolException cpe) {

				} catch (IOException ioe) {

				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// Runs on the UI thread: true reports resultStr as the loaded result, false
				// reports a failure under the same id.
				if ( result ) {
					refFbo.handleExternalRequestLoaded(requestId, resultStr, null);
				} else {
					refFbo.handleExternalRequestFailed(requestId, new FacebookRequestError(-1, "facebbok", "Failed to download friend's picture"));
				}
			}
		}

	}

	public static class RSFacebookGetFriendPictureRequest extends ShareFacebookRequest {

		String path;
		String resultStr;

		/**
		 * Requests <friendId>/picture at the given size; redirect=false makes the reply JSON whose
		 * data object carries the url, which requestDidLoad reads. resultStr is precomputed:
		 * friend "7" and path "p.png" give "7":"p.png" with the quotes.
		 */
		RSFacebookGetFriendPictureRequest(String _friendId, String _path, int _width, int _height, String _requestId) {
			super(_requestId, "GET", _friendId + "/picture", null);
			Bundle params = new Bundle();
			params.putString("width", String.format("%d", _width));
			params.putString("height", String.format("%d", _height));
			params.putString("redirect", "false");
			setParameters( params );
			path = _path;
			resultStr = String.format("\"%s\":\"%s\"", _friendId, _path);
		}
		
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			if ( data instanceof Map<?, ?> ) {
				
				Object propsObj = data.get("data");
				if ( propsObj instanceof JSONObject) {
					JSONObject props = (JSONObject) propsObj;
					try {
						String url  = props.getString("url");

						RSFacebookDownloadFriendPictureRequest newRequest =
								new RSFacebookDownloadFriendPictureRequest(url, path, resultStr, new String(requestId));

						// The download receives a new String copy of the id, and this request's
						// own id is prefixed so it no longer equals the caller's id: "r1" becomes
						// "dismissing-request:r1".
						requestId = "dismissing-request:" + requestId;
						fb.addRequestToQueue(newRequest);

						return;
					}
					catch (JSONException jsonex) {

					}
				}
			}

			super.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to save picture"), fb);
		}
	}

	public static class RSFacebookGetMyCredentialsRequest extends ShareFacebookRequest {
		
		RSFacebookGetMyCredentialsRequest(String _requestId) {
			super(_requestId, "GET", "me", null);
		}
		
		/**
		 * Builds "id":"token" from the response id and fb.getAccessToken(), appending :"name" when
		 * a name is present; id 42, token t and name N give "42":"t":"N" with quotes. A null map
		 * passes an empty string on.
		 */
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			String credentialsString = "";
			
			if ( data instanceof Map<?, ?> ) {
				Map<?, ?> credentials = data;
				
				credentialsString = "\"" + credentials.get("id") + "\":\"" + fb.getAccessToken() + "\"";
				if (credentials.containsKey("name")) {
					credentialsString = credentialsString + ":\"" + credentials.get("name") + "\"";
				}
				
			}
			
			super.requestDidLoad(credentialsString, fb, data);
		}
	}
	
	
	public static class RSFacebookGetFriendsRequest extends ShareFacebookRequest {
		
		RSFacebookGetFriendsRequest(String _requestId) {
			super(_requestId, "GET", "me/friends", null);
		}
		
		/**
		 * Joins each array entry that is an object with both id and name into "id":"name" items,
		 * such as "1":"A","2":"B". An entry lacking either key throws JSONException and is
		 * skipped. With no usable entries the empty string is passed on.
		 */
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			String friendsListString = "";
			
			if ( data != null ) {
				
				Object dataObj = data.get("data");
				if ( dataObj instanceof JSONArray) {
					JSONArray friendsList = (JSONArray)dataObj;
					
					for (int i = 0; i < friendsList.length(); i++) {
						try {
							Object friendObj = friendsList.get(i);
							
							if ( friendObj instanceof JSONObject ) {
								JSONObject friend = (JSONObject)friendObj;

								String friendString = "\"" + friend.getString("id") + "\":\"" + friend.getString("name") + "\"";
								// The comma goes only before the second and later items, so there
								// is no leading or trailing separator.
								if (friendsListString.length() > 0) {
									friendsListString = friendsListString + ",";
								}
								friendsListString = friendsListString + friendString;

							}

							
						} catch (JSONException jsonex) {
							
						}
					}
					
				}
				
				
			}
			
			super.requestDidLoad(friendsListString, fb, data);
		}
	}
	
	public static class RSFacebookCheckLikeRequest extends ShareFacebookRequest {
		
		String likeObject;
		
		RSFacebookCheckLikeRequest(String _likeObject, String _requestId, Map<String, String> _requestParams) {
			super(_requestId, "GET", "me/likes", _requestParams);
			likeObject = _likeObject;
		}
		
		/**
		 * Searches this page of me/likes for an entry whose id matches likeObject ignoring case; a
		 * match is reported with likeObject itself as the result.
		 */
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			if ( data != null ) {
				
				Object dataObj = data.get("data");
				if ( dataObj instanceof JSONArray) {
					JSONArray likesList = (JSONArray)dataObj;
					
					for (int i = 0; i < likesList.length(); i++) {
						try {
							Object likeObj = likesList.get(i);
							
							if ( likeObj instanceof JSONObject ) {
								JSONObject like = (JSONObject)likeObj;
								
								// If matches, then call super and stop the request
								if ( like.getString("id").equalsIgnoreCase(likeObject) ) {
									super.requestDidLoad(likeObject, fb, data);
									return;
								}
							}
							
						} catch (JSONException jsonex) {
							
						}
					}
					
				}
				
				// Not found yet, search on next page
				Object pagingObj = data.get("paging");
				// Without a match, a non-empty paging.next and cursors.after start a fresh check
				// for the next page, 25 likes at a time. This request then returns without
				// reporting. A missing key throws JSONException and falls through.
				if ( pagingObj instanceof JSONObject ) {
					try {
					
						String linkNext = ((JSONObject)pagingObj).getString("next");
						
						if ( !linkNext.isEmpty() ) {
							Object cursors = ((JSONObject)pagingObj).get("cursors");
							
							if ( cursors instanceof JSONObject ) {
								String after = ((JSONObject)cursors).getString("after");

								paging_next: {

									// No cursor for the next page?
									if ( after.isEmpty() ) {
										// Leaves the labelled block and reaches the not-found
										// report below.
										break paging_next;
									}

									// OK. Let's request the next page.
									Map<String, String> _requestParams = new HashMap<String, String>();
									_requestParams.put("limit", "25");
									_requestParams.put("after", after);

									NativeInterface.getFacebook().checkLike(likeObject, result, _requestParams);

									return;

								}
								
							}
						}
						
						
					} catch (JSONException jsonex) {
						
					}
				}
				
				
			}
			
			// No match on this page and no next page, or an unreadable response: this outcome is
			// reported through requestDidCancelLogin rather than requestDidLoad.
			super.requestDidCancelLogin(fb);
		}
	}
	

	public static class RSFacebookLikeDialogRequest extends ShareFacebookRequest {
		
		String	likeObject;
		
		RSFacebookLikeDialogRequest(String _likeObject, String _requestId) {
			super(_requestId, "GET", "NA", null);
			likeObject = _likeObject;
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			
			// The dialog loads the object's mobile page over https.
			final String urlString = "https://touch.facebook.com/" + likeObject;
			
			// create a couple of references for closure
			final String _requestId = requestId;
			final Activity _activity = activity;
			
			WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if (error == null) {
						fb.handleExternalRequestLoaded(_requestId, null, null);
						
					} else if (error instanceof FacebookOperationCanceledException) {
						fb.handleExternalRequestCancelled(_requestId);
						
					} else {
						fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "Like via dialog failed"));
					}
				}

			};
			

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					
					// send the request
					WebDialog likeDialog = new WebDialog(_activity, urlString);
					likeDialog.setOnCompleteListener(listener);
					likeDialog.show();
				}
			});
		}
			
	}
	
}
