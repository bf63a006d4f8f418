/*
 * Sends one HTTP GET, POST or DELETE and streams a status-200 response body into a new file under
 * NativeInterface.GetTempPath(), then reports that file's absolute path to native code. execute
 * takes the method in params[0] and the URL in params[1]. doInBackground returns the path, or null
 * on any caught failure. onPostExecute passes the path in the fourth argument of
 * nativeHttpRequestHandler and null as the data.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

class HttpFileRequest extends AsyncTask<String, Void, String > {
	private String requestId;
	private int mStatusCode;
	public HttpFileRequest(String reqId) {
		requestId = reqId;
		mStatusCode = 0;
	}

	@Override
	protected String doInBackground(String... params) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 60000 ms gives 60 seconds to connect and per socket read, twice the limit used for
		// in-memory requests.
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = null;
		try {
			String method = params[0];
			HttpUriRequest req = null; 
			String url = params[1];
			// This variant sends no headers and no POST body; an unknown method throws, so the call
			// counts as failed.
			if (method.compareToIgnoreCase("GET") == 0) { // GET request
				req = new HttpGet(url);
			} else if (method.compareToIgnoreCase("POST") == 0) { // POST request
				req = new HttpPost(url);
			} else if (method.compareToIgnoreCase("DELETE") == 0) { // DELETE request
				req = new HttpDelete(url);
			} else {
				throw new IOException("Unknown method: " + method);
			}
		
			httpResponse = httpClient.execute(req);
	
			StatusLine status = httpResponse.getStatusLine();
			mStatusCode = status.getStatusCode();
			if (mStatusCode != HttpStatus.SC_OK) {
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().getContent().close();
				}
				throw new IOException(status.getReasonPhrase());
			}
			// A random UUID name keeps concurrent downloads from writing to the same file.
			File fileForNewFile = new File(NativeInterface.GetTempPath(), UUID.randomUUID().toString());
			// The result of mkdirs is not checked. If the directory is still missing, the
			// FileOutputStream constructor throws an IOException and the request counts as failed.
			fileForNewFile.getParentFile().mkdirs();
			
			FileOutputStream ostream = new FileOutputStream(fileForNewFile);
			
			try {
				httpResponse.getEntity().writeTo(ostream);
			} catch (IOException e) {
				// A body cut short leaves no partial file behind.
				fileForNewFile.delete();
				throw e;
			} finally {
				// The stream is closed on both paths. On failure the file has already been
				// deleted.
				ostream.close();
			}
			
			return fileForNewFile.getAbsolutePath();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached after a non-200 status or any caught exception, so the caller gets null and
		// onPostExecute reports failure.
		return null;
	}
	
	@Override
	protected void onPostExecute(String data) {
		super.onPostExecute(data);
		if (data == null) {
			NativeInterface.nativeHttpRequestHandler(false, requestId, mStatusCode, null, null);	
		} else {
			NativeInterface.nativeHttpRequestHandler(true, requestId, mStatusCode, data, null);
		}
		
	}
}
