/*
 * Facade that owns one ShareFacebookObject and turns each public call into a request subclass,
 * queues it, then starts it with doPostRequestFromQueue. init must run first: it creates fbo once,
 * and later init calls keep the first appId. setActivity, handleActivityResult, postFeed,
 * shareLike, checkLike and logout do nothing or return false while fbo is null. requestFriends,
 * requestMyCredentials, requestFriendPicture and sendRequestToUsers dereference fbo without that
 * check.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ShareFacebook {
	
	ShareFacebookObject fbo;
	
	public void setActivity(Activity _activity)
	{
		if (fbo != null) {
			fbo.setActivity(_activity);
		}
	}

	public void init(String appId)
	{
		if ( fbo == null ) {
			fbo = new ShareFacebookObject(appId) ;
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return (fbo == null) ? false : fbo.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void postFeed(ShareFacebookFeed options, String requestId)
	{
		if ( fbo != null ) {

			RSEngineFacebookRequests.RSFacebookPostFeedRequest request =
					new RSEngineFacebookRequests.RSFacebookPostFeedRequest(requestId, options);
			fbo.addRequestToQueue(request);
			fbo.doPostRequestFromQueue();

		}
	}

	public void shareLike(String obj, boolean viaDialog, String requestId) {

		if ( fbo != null) {

			// viaDialog opens the like dialog; otherwise it POSTs to <obj>/likes, so obj "123"
			// posts to "123/likes".
			if ( viaDialog ) {
				ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookLikeDialogRequest(obj, requestId);
				fbo.addRequestToQueue(request);
				fbo.doPostRequestFromQueue();
			} else {
				String graphPath = obj+"/likes";
				ShareFacebookRequest request = new ShareFacebookRequest(requestId, "POST", graphPath, null);
				fbo.addRequestToQueue(request);
				fbo.doPostRequestFromQueue();
			}
			
		}
	}
	
	public void checkLike(String obj, String requestId, Map<String, String> _requestParams) {
		
		if ( fbo != null) {
			
			Map<String, String> requestParams = _requestParams;
			
			// A null map means the first page with limit 25; RSFacebookCheckLikeRequest passes its
			// own map with limit and after cursor for later pages.
			if ( requestParams == null ) {
				requestParams = new HashMap<String, String>();
				requestParams.put("limit", "25");
			}
			
			ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookCheckLikeRequest(obj, requestId, requestParams);
			fbo.addRequestToQueue(request);
			fbo.doPostRequestFromQueue();
			
		}
		
	}
	
	public void requestFriends(String requestId) {

		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendsRequest(requestId);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}
	
	public void requestMyCredentials(String requestId) {

		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest(requestId);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}

	public void requestFriendPicture(String facebookId, String pathToSave, int width, int height, String requestId) {

		// Queues only the Graph lookup; the file is written by the download request that this one
		// queues once the url arrives.
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest(facebookId,
				pathToSave, width, height, requestId);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}

	public void sendRequestToUsers(String message, String to, String filter, String title, String requestId) {
		
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest(message, to, filter, title, requestId);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}

	public void logout() {

		if ( fbo != null) {
			fbo.doLogout();
		}
	}
}
