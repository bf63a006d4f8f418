package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Queues share requests and runs them against Facebook one at a time; at most one request is in
 * flight, held in requestBeingProcessed, and the rest wait in FIFO order in pendingRequests.
 */
public class ShareFacebookObject
{
	List<ShareFacebookRequest> pendingRequests;
	ShareFacebookRequest requestBeingProcessed;
	
	String FB_APP_ID;
	
	ShareFacebookObject(String appId)
	{
		pendingRequests = new ArrayList<ShareFacebookRequest>();
		requestBeingProcessed = null;
		
		FB_APP_ID = appId;
	}
	
	void setActivity(Activity a)
	{ activity = a; }
	
	/**
	 * Returns false without queuing when a request with the same ID, compared case-insensitively,
	 * is already in flight or waiting. Queuing alone does not start anything;
	 * doPostRequestFromQueue must be called.
	 */
	public boolean addRequestToQueue(ShareFacebookRequest request)
	{
		// check if the request being processed has the same request ID
		if(requestBeingProcessed != null)
		{
			if(requestBeingProcessed.requestId.equalsIgnoreCase(request.requestId))
				return false;
		}
		
		// loop through pending requests and evaluate if request ID is
		// already in the queue
		for(ShareFacebookRequest r : pendingRequests)
		{ if(r.requestId.equalsIgnoreCase(request.requestId)) return false; }
		
		// request ID is not in the queue. add it
		pendingRequests.add(request);
		
		return true;
	}
	
	public void doLogout()
	{
		Session s = Session.getActiveSession();
		if(s != null)
		{ s.closeAndClearTokenInformation(); }
	}
	
	/**
	 * Throws if there is no active session, since the result of getActiveSession is not checked.
	 */
	String getAccessToken()
	{ return Session.getActiveSession().getAccessToken(); }
	
	/**
	 * Starts the next request only when none is in flight. Without an open session it starts a
	 * login and leaves the queue untouched; the login callback resumes posting through
	 * attemptToPost.
	 */
	protected void doPostRequestFromQueue()
	{
		// no posting needed if currently processing request
		if(requestBeingProcessed != null) return;
		
		// evaluate if there are any requests to process
		if(pendingRequests.size() <= 0) return;
		
		// if not signed in with facebook, sign in first before proceeding
		Session s = Session.getActiveSession();
		// The request is removed from the queue only once a session is open, so a failed or
		// cancelled login can still report to the head of the queue.
		if(s != null && s.isOpened())
		{
			// set request as current request being processed
			requestBeingProcessed = pendingRequests.remove(0);
			
			// attempt to make request with facebook
			attemptToPost();
		}
		else
		{
			// attemptToLogin does nothing if the built session is not in a CREATED state, so the
			// queue then stays stalled until called again.
			attemptToLogin();
		}
	}
	
	/**
	 * With nothing in flight this falls back to pulling from the queue; this is the path taken
	 * after a login succeeds.
	 */
	protected void attemptToPost()
	{	
		// get request to be processed and run it
		if(requestBeingProcessed != null)
		{
			requestBeingProcessed.performRequest(activity, this);
		}
		else
		{
			// no request to process. pull one from queue
			doPostRequestFromQueue();
		}
	}
	
	protected void attemptToLogin()
	{
		// A login under way ends in loginCallback; a second one would replace its session.
		Session active = Session.getActiveSession();
		if(active != null && SessionState.OPENING.equals(active.getState())) return;
		
		Session.Builder b = new Session.Builder(activity);
		b.setApplicationId(FB_APP_ID);
		
		Session s = b.build();
		if(SessionState.CREATED_TOKEN_LOADED.equals(s.getState()) || SessionState.CREATED.equals(s.getState()))
		{
			// set session as current session
			Session.setActiveSession(s);
			
			// open session for FB read permissions
			Session.OpenRequest or = new Session.OpenRequest(activity);
			or.setCallback(loginCallback);
			// Read permissions only; posts that need publish permission are not requested here.
			or.setPermissions(Arrays.asList("user_likes", "user_status"));
			s.openForRead(or);
		}
	}
	
	/**
	 * Drops every waiting request without notifying them; only the request that triggered the
	 * clear gets a callback.
	 */
	protected void clearPengingRequests()
	{
		pendingRequests.clear();
		requestBeingProcessed = null;
	}
	
	protected boolean getPosting()
	{ return requestBeingProcessed != null; }
	
	protected void setRequestBeingProccessed(ShareFacebookRequest request)
	{ requestBeingProcessed = request; }
	
	/**
	 * Any error fails the in-flight request and discards the whole queue, and requestDidFail also
	 * logs out. On success the next queued request starts straight away.
	 */
	void handleRequestResult(String requestId, Response response)
	{
		FacebookRequestError err = response.getError();
		if(err != null)
		{
			requestBeingProcessed.requestDidFail(response.getError(), this);
			clearPengingRequests();
		}
		else
		{
			Map<String, Object> dataMap = null;
			// A response without a graph object still counts as success; dataMap is then passed on
			// as null.
			try{ dataMap = response.getGraphObject().asMap(); } catch(Exception ex) { ex.printStackTrace(); }
			
			requestBeingProcessed.requestDidLoad("OK", this, dataMap);
			requestBeingProcessed = null;
			
			doPostRequestFromQueue();
		}
	}
	
	/**
	 * These external handlers assume a request is in flight; with requestBeingProcessed null they
	 * throw.
	 */
	public void handleExternalRequestLoaded(String requestId, String requestResult, Map<String, Object> data)
	{
		requestBeingProcessed.requestDidLoad(requestResult, this, data);
		requestBeingProcessed = null;
		
		doPostRequestFromQueue();
	}
	
	public void handleExternalRequestFailed(String requestId, FacebookRequestError error)
	{
		requestBeingProcessed.requestDidFail(error, this);
		clearPengingRequests();
	}
	
	public void handleExternalRequestCancelled(String requestId)
	{
		requestBeingProcessed.requestDidCancelLogin(this);
		clearPengingRequests();
	}
	
	private Activity activity = null;
	
	private Session.StatusCallback loginCallback = new Session.StatusCallback()
	{
		@Override public void call(Session session, SessionState state, Exception exception)
		{
			// pass the call on to the owning object to handle
			onSessionStateChange(session, state, exception);
		}
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		if(exception == null)
		{
			if(state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED))
			{
				// attempt to process/post request now
				attemptToPost();
			}
		}
		else if(exception instanceof FacebookOperationCanceledException)
		{
			// A login failure can happen before any request was dequeued, so the head of the queue
			// is reported instead.
			ShareFacebookRequest r = requestBeingProcessed;
			try
			{
				if(r == null && pendingRequests.size() > 0)
				{ r = pendingRequests.get(0); }
				
				if(r != null) r.requestDidCancelLogin(this);
			}
			catch(Exception ex)
			{ ex.printStackTrace(); }
			
			// The queue is cleared even if the cancel notification threw.
			clearPengingRequests();
		}
		else
		{
			ShareFacebookRequest r = requestBeingProcessed;
			if(r == null && pendingRequests.size() > 0)
			{ r = pendingRequests.get(0); }
			
			if(r != null)
				r.requestDidFail(new FacebookRequestError(-1, "login", "login failed"), this);
			
			clearPengingRequests();
		}
	}
	
	/**
	 * Must be forwarded from the activity so the session can finish a login started with
	 * openForRead.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		Session s = Session.getActiveSession();
		if(s != null)
		{
			return s.onActivityResult(activity, requestCode, resultCode, data);
		}
		else
		{
			return false;
		}

	}

}
