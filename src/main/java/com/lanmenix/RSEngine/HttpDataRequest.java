/*
 * Runs one HTTP GET, POST or DELETE off the UI thread with Apache HttpClient and hands the
 * response body to native code as bytes. The constructor stores the request id, an optional header
 * block and an optional POST body, and execute is called with the method in params[0] and the URL
 * in params[1]. doInBackground records the status code and returns the body only for status 200,
 * otherwise null. onPostExecute, on the UI thread, reports success or failure through
 * NativeInterface.nativeHttpRequestHandler and passes mStatusCode either way, which stays 0 when
 * no response arrived.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

class HttpDataRequest extends AsyncTask<String, Void, byte[] > {
	private String requestId;
	private byte[] extraData;
	private String extraHeaders;
	private int mStatusCode;
	private static String TAG = "HttpDataRequest";
	
	public HttpDataRequest(String reqId, String extraHeaders, byte[] extraData) {
		requestId = reqId;
		this.extraHeaders = extraHeaders;
		this.extraData = extraData;
		mStatusCode = 0;
	}
	

	
	@Override
	protected byte[] doInBackground(String... params) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds, so connecting and each socket read may each wait up
		// to 30 seconds.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = null;
		byte[] ret_data = null;
		try {
			String method = params[0];
			HttpUriRequest req = null; 
			String url = params[1];
			// An unknown method throws here, so the call counts as failed.
			if (method.compareToIgnoreCase("GET") == 0) { // GET request
				req = new HttpGet(url);
			} else if (method.compareToIgnoreCase("POST") == 0) { // POST request
				req = new HttpPost(url);
				if (extraData != null) {
					((HttpPost) req).setEntity(new ByteArrayEntity(extraData));
				}
			} else if (method.compareToIgnoreCase("DELETE") == 0) { // DELETE request
				req = new HttpDelete(url);
			} else {
				throw new IOException("Unknown method: " + method);
			}
	
			try {
				if (extraHeaders != null) {
					// Headers come as "Name:Value" lines joined by CRLF; the name ends at the first colon.
					String[] _Headers = extraHeaders.split("\r\n");
					for (String _h: _Headers) {
						// The limit of 2 keeps later colons in the value, so "Host:a:8080" gives
						// name "Host" and value "a:8080". A line with no colon has no index 1, and
						// that exception is turned into the IOException below.
						String[] _header_keyvalue = _h.split(":", 2);
						req.addHeader(new BasicHeader(_header_keyvalue[0], _header_keyvalue[1]));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in extra headers: "+extraHeaders);
				throw new IOException("Invalid header specified!");
			}
			
			// This call blocks, which is fine here because doInBackground runs on a worker thread.
			httpResponse = httpClient.execute(req);
			StatusLine status = httpResponse.getStatusLine();
			mStatusCode = status.getStatusCode();
			if (mStatusCode != HttpStatus.SC_OK) {
				// Closing the content stream, when there is one, releases the connection before the
				// non-200 status is turned into an exception.
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().getContent().close();
				}
				throw new IOException(status.getReasonPhrase());
			}
			// The whole body is buffered in memory before it is returned.
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(ostream);
			ostream.close();
			ret_data = ostream.toByteArray();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Each request builds its own client, so shutting its connection manager down on every
			// path releases all its connections.
			httpClient.getConnectionManager().shutdown();
		}
		// After any caught exception ret_data is still null, and onPostExecute reports failure
		// with whatever status was read, for example 404, or 0 if none was.
		return ret_data;
	}
	
	@Override
	protected void onPostExecute(byte[] data) {
		super.onPostExecute(data);
		if (data == null) {
			NativeInterface.nativeHttpRequestHandler(false, requestId, mStatusCode, null, null);	
		} else {
			// The body goes in the last argument and the file-path slot stays null, the reverse of
			// HttpFileRequest.
			NativeInterface.nativeHttpRequestHandler(true, requestId, mStatusCode, null, data);
		}
		
	}
}
