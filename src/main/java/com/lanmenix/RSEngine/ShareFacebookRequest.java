/*
 * Wraps a Facebook Graph request with a caller-chosen requestId and reports how it ends to native
 * code. The constructor sets the HTTP method, graph path and string parameters. performRequest
 * attaches a callback that hands the Response to ShareFacebookObject.handleRequestResult, then
 * runs the request on the UI thread. Each outcome method calls
 * NativeInterface.nativeGameOnShareDoneResult on a new thread with this sharer's ID, the
 * requestId, two flags and a message; requestDidFail also logs out of Facebook.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Map;

public class ShareFacebookRequest extends Request
{
	public String requestId; //< unique ID of request
	private static String sharerId = "facebook"; //< unique ID of the share driver
	
    public ShareFacebookRequest(String _requestId, String _requestMethod, String _requestGraphPath, Map<String, String> _requestParams)
    {
    	requestId = _requestId;
    	
    	// Enum valueOf needs the exact constant name: "POST" works, but "post" throws
    	// IllegalArgumentException and null throws NullPointerException.
    	setHttpMethod(HttpMethod.valueOf(_requestMethod));
    	setGraphPath(_requestGraphPath);
    	setRequestParameters(_requestParams);
    }
    
    public void setRequestParameters(Map<String, String> _requestParams)
    {
    	// A null map leaves the request's parameters untouched instead of clearing them.
    	if( _requestParams != null)
    	{	
    		Bundle parameters = new Bundle();
    		for(Map.Entry<String, String> e : _requestParams.entrySet())
    		{ parameters.putString(e.getKey(), e.getValue()); }
    		setParameters(parameters);
    	}
    	
    }
    
    public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data)
    {
		// The values are copied into locals so the background thread reports them as they were at
		// this call.
		String _requestId = requestId;
		String _result = result;
		// Success reports the flags true, false with the given result text.
		new Thread(new Runnable()
		{
			@Override public void run()
			{NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, true, false, _result); }
		}).start();
    }
    
    public void requestDidFail(FacebookRequestError error, ShareFacebookObject fb)
    {
        // let delegate know of failure
        requestDidFailSilent(error, fb);

        // force logout of facebook
        fb.doLogout();
    }
    
    /**
     * Reports the failure without logging out. The error must be non-null because its message is
     * read here.
     */
    public void requestDidFailSilent(FacebookRequestError error, ShareFacebookObject fb)
    {
		String _requestId = requestId;
		String _errorMessage = error.getErrorMessage();
		new Thread(new Runnable()
		{
			@Override public void run()
			{NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, false, _errorMessage); }
		}).start();
    }
    
    /**
     * Login cancellation reports the flags false, true and no message.
     */
    public void requestDidCancelLogin(ShareFacebookObject fb)
    {
		String _requestId = requestId;
		new Thread(new Runnable()
		{
			@Override public void run()
			{NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, true, null); }
		}).start();
    }
    
    public void performRequest(Activity activity, final ShareFacebookObject fb)
    {
    	final String _requestId = requestId;
		Callback requestCallback = new Callback()
		{
			@Override public void onCompleted(Response response)
			{
				// Any exception from the result handler is printed and stopped here, so it does
				// not reach the SDK's callback.
				try { fb.handleRequestResult(_requestId, response); } catch(Exception ex) { ex.printStackTrace(); }
			}
		};
		
		// now ready to make request. do it
		setCallback(requestCallback);
		// This uses whichever session is active at this moment. ShareFacebookObject only reaches
		// this call after finding or opening a session.
		setSession(Session.getActiveSession());

		// execute the facebook call on UI thread
		activity.runOnUiThread(new Runnable()
		{ @Override public void run() { ShareFacebookRequest.this.executeAsync(); } });
		
    }
}
