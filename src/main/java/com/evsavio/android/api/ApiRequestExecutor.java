/*
 * Builds API requests, runs them off the caller's thread and turns their responses into JSON
 * callbacks. submitAPIRequest hands a task to the subclass's submitTask. That task asks a
 * RequestBuilder for the request, optionally logs it, wraps the JsonResponseHandler in an
 * ApiHttpResponseHandler and submits a second task through submitHTTPRequest, which executes the
 * request on the shared HttpClient. Status and body checks happen in ApiHttpResponseHandler, whose
 * HttpResponseException reaches the ExceptionHandler as an IOException. The static helpers
 * addParams and constructAPIRequest fill in the standard parameters and build the HTTP request,
 * typically from inside a RequestBuilder.
 */
package com.evsavio.android.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsavio.android.Util;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.http.HttpClientFactory;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.util.Base64Coder;
import com.evsavio.android.util.CollectionUtils;
import com.evsavio.android.util.IoUtils;
import com.evsavio.android.util.TelephonyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Subclasses supply only submitTask, which decides on which thread or executor each task runs.
 */
public abstract class ApiRequestExecutor
{
   public static final String PARAM_SDK_VERSION = "sdk_version";
   public static final String PARAM_DEVICE = "device";
   public static final String PARAM_APPLICATION_VERSION_NAME = "app_version_name";
   public static final String PARAM_APPLICATION_VERSION_CODE = "app_version_code";
   public static final String PARAM_DEVICE_USER_KEY = "device_user_key";
   public static final String PARAM_API_KEY = "api_key";
   /**
    * The three sets nest: ANONYMOUS_PARAMS holds sdk_version and device, STANDARD_PARAMS adds the
    * two application version names, and ALL_PARAMS adds device_user_key. api_key is in none of
    * them, and addParams rejects it as an unrecognized name.
    */
   public static final Set<String> ANONYMOUS_PARAMS;
   public static final Set<String> STANDARD_PARAMS;
   public static final Set<String> ALL_PARAMS;
   
   /**
    * Length of the scheme prefix, 6, that the debug log strips from an Authorization header before
    * decoding the app ID that constructAPIRequest encoded.
    */
   private static final int BASIC_AUTH_PREFIX_LENGTH = "Basic ".length();

   /**
    * Shared by every task this executor submits, so it must tolerate concurrent execute calls.
    */
   protected final HttpClient httpClient;
   protected final boolean debug;
   
   static
   {
      HashSet<String> anonymousParams = new HashSet<String>(Arrays.asList(PARAM_SDK_VERSION, PARAM_DEVICE));
      ANONYMOUS_PARAMS = Collections.unmodifiableSet(anonymousParams);
      
      HashSet<String> standardParams = new HashSet<String>(anonymousParams);
      standardParams.addAll(Arrays.asList(PARAM_APPLICATION_VERSION_NAME, PARAM_APPLICATION_VERSION_CODE));
      STANDARD_PARAMS = Collections.unmodifiableSet(standardParams);
      
      HashSet<String> allParams = new HashSet<String>(standardParams);
      allParams.addAll(Arrays.asList(PARAM_DEVICE_USER_KEY));
      ALL_PARAMS = Collections.unmodifiableSet(allParams);
   }

   /**
    * Called on the task thread by submitAPIRequest; returning null is treated as a failure.
    */
   public static interface RequestBuilder
   {
      public HttpUriRequest buildRequest() throws RequestGenerationException;
   }

   /**
    * Selects the request class in constructAPIRequest.
    */
   public static enum RequestMethod { DELETE, GET, POST, PUT }

   /**
    * Unchecked, so RequestBuilder implementations can throw it without declaring it;
    * submitAPIRequest treats it as an expected build failure.
    */
   public static class RequestGenerationException extends RuntimeException
   {
      public RequestGenerationException(String message)
      {
         this(message, null);
      }

      public RequestGenerationException(Throwable cause)
      {
         this(null, cause);
      }

      public RequestGenerationException(String message, Throwable cause)
      {
         super(message, cause);
      }
   }

   /**
    * With a null client, a default one is built with a 30 second connect timeout, a 60 second
    * socket timeout and at most 10 connections in total. A ThreadSafeClientConnManager manages
    * them so that concurrent tasks can share the client. A supplied client is used as given.
    */
   public ApiRequestExecutor(HttpClient httpClient, boolean debug)
   {
      if (httpClient == null)
      {
         HttpParams params = HttpClientFactory.createClientParams();
         HttpConnectionParams.setConnectionTimeout(params, 30000);
         HttpConnectionParams.setSoTimeout(params, 60000);
         ConnManagerParams.setMaxTotalConnections(params, 10);
         ThreadSafeClientConnManager threadSafeClientConnManager =
            new ThreadSafeClientConnManager(params, HttpClientFactory.createSchemeRegistry());
         httpClient = new DefaultHttpClient(threadSafeClientConnManager, params);
      }
      
      this.httpClient = httpClient;
      this.debug = debug;
   }

   /**
    * Returns at once; the work happens in the task given to submitTask, so builder work also runs
    * off the calling thread. On success the completionCallback is passed on to submitHTTPRequest,
    * which runs it. When building or submitting throws, it is run here instead.
    */
   public void submitAPIRequest(final RequestBuilder requestBuilder,
                                final JsonResponseHandler responseHandler,
                                final ExceptionHandler exceptionHandler,
                                final Runnable completionCallback)
   {
      submitTask(new Runnable()
         {
            @Override public void run()
            {
               HttpUriRequest apiRequest = null;

               try
               {
                  apiRequest = requestBuilder.buildRequest();
                  // A null request is turned into an exception so that it goes through the same
                  // logging and completion path as a failed build.
                  if(apiRequest == null)
                     throw new NullPointerException("Request builder returned null request");
                  
                  if(debug)
                  {
                     Log.d("PCAPIRequest", apiRequest.getMethod() + " " + apiRequest.getURI().toString());
                     
                     // Only the first Authorization header is logged; the value after "Basic " is
                     // decoded back to the app ID.
                     Header[] authHeaders = apiRequest.getHeaders("Authorization");
                     if(authHeaders.length > 0)
                     {
                        String appId = Base64Coder.decodeString(authHeaders[0].getValue().substring(BASIC_AUTH_PREFIX_LENGTH));
                        Log.v("PCAPIRequest", "\tApp ID: " + appId);
                     }
                     
                     if(apiRequest instanceof HttpEntityEnclosingRequest)
                     {
                        HttpEntity requestEntity = ((HttpEntityEnclosingRequest)apiRequest).getEntity();
                        // Only repeatable entities are read for the log, because reading a
                        // one-shot entity here would consume the body before the request is sent.
                        // Form-encoded bodies are shown as their parsed parameters joined with
                        // commas, and other bodies as UTF-8 text.
                        if((requestEntity != null) && requestEntity.isRepeatable())
                        {
                           if(URLEncodedUtils.isEncoded(requestEntity))
                              Log.v("PCAPIRequest", "\tParams: " + CollectionUtils.join(URLEncodedUtils.parse(requestEntity), ", "));
                           else
                              Log.v("PCAPIRequest", "\tBody: " + EntityUtils.toString(requestEntity, "UTF-8"));
                        }
                     }
                  }
                  
                  // The wrapper keeps the URL for its log and error messages and forwards the
                  // parsed JSON to responseHandler.
                  HttpResponseHandler responseHandlerWrapper =
                     new ApiHttpResponseHandler(apiRequest.getURI().toString(), responseHandler, debug);
                  
                  submitHTTPRequest(httpClient, apiRequest, responseHandlerWrapper, exceptionHandler, completionCallback);
               }
               catch(Throwable ex)
               {
                  // A RequestGenerationException that leaves no request is logged only in debug
                  // mode, at info level; any other failure is logged as an error. The
                  // exceptionHandler is not called on this path, only the completion callback.
                  try
                  {
                     if(apiRequest == null)
                     {
                        if(ex instanceof RequestGenerationException)
                        {
                           if(debug)
                              Log.i("PCAPIRequest", "Error building request", ex);
                        }
                        else
                        {
                           Log.e("PCAPIRequest", "Error building request", ex);
                        }
                     }
                     else
                     {
                        Log.e("PCAPIRequest", "Error submitting request for URL [" +
                           apiRequest.getURI().toString() + "]", ex);
                     }
                  }
                  finally
                  {
                     if(completionCallback != null)
                        completionCallback.run();
                  }
               }
            }
         });
   }

   /**
    * Executes the request in its own task and passes the response to responseHandler. The
    * completion callback runs in the finally block, so it runs after both success and failure.
    */
   protected void submitHTTPRequest(final HttpClient httpClient, final HttpUriRequest request, 
                                    final HttpResponseHandler responseHandler, final ExceptionHandler exceptionHandler,
                                    final Runnable completionCallback)
   {
      submitTask(new Runnable(){
            @Override public void run()
            {
               try
               {
                  String requestUrl = request.getURI().toString();
                  
                  if(debug)
                     Log.d("PCHTTPRequest", "Making a " + request.getMethod() + " request to: " + requestUrl);

                  try
                  {
                     HttpResponse response = httpClient.execute(request);

                     // responseHandler may be null, in which case the response is not processed at
                     // all.
                     if (responseHandler != null)
                        responseHandler.handleResponse(response);
                  }
                  catch(Throwable ex)
                  {
                     Log.e("PCHTTPRequest", "Error requesting URL [" + requestUrl + "]" +
                        (ex instanceof UnknownHostException ? ": Host not found" : ""), ex);
                     
                     // Only IOExceptions reach exceptionHandler. These include the
                     // HttpResponseException that ApiHttpResponseHandler throws for a non-200
                     // status. Other throwables, such as runtime errors raised in the handler, are
                     // only logged.
                     if(ex instanceof IOException && exceptionHandler != null)
                        exceptionHandler.handleException((IOException)ex);
                  }
               }
               finally
               {
                  if(completionCallback != null)
                     completionCallback.run();
               }
            }
         });
   }

   /**
    * Shuts down the client's connection manager even when the caller supplied the client, which
    * affects every other user of that client.
    */
   public void shutdown()
   {
      httpClient.getConnectionManager().shutdown();
   }
   
   /**
    * Shortcut for the four STANDARD_PARAMS, with device identifiers included and no default
    * values.
    */
   public static <T extends Collection<NameValuePair>> T addStandardParams(Context context, T params)
   {
      return addParams(context, params, ApiRequestExecutor.STANDARD_PARAMS, null, true);
   }

   /**
    * Appends to params, and returns that same collection, one pair for each name in paramsToAdd
    * that is not already present. A generated value of null falls back to paramDefaultValues and
    * then to the empty string, so every added pair has a non-null value. Example: params holding
    * sdk_version plus STANDARD_PARAMS gains three pairs, device, app_version_name and
    * app_version_code, in the order the set iterates. An unknown name throws
    * IllegalArgumentException, possibly after earlier names were already added.
    */
   @SuppressWarnings("deprecation")
   public static <T extends Collection<NameValuePair>> T addParams(Context context, T params,
                                                                   Set<String> paramsToAdd,
                                                                   Map<String, String> paramDefaultValues,
                                                                   boolean includeDeviceIdentifiers)
   {
      // Existing names are collected once, before anything is added; since paramsToAdd is a Set,
      // the loop cannot add the same name twice.
      final int currentParamCount = params.size();
      Set<String> currentParamNames = null;
      
      if(currentParamCount > 0)
      {
         currentParamNames = new HashSet<String>(currentParamCount);
         for(NameValuePair param : params)
            currentParamNames.add(param.getName());
      }
      
      for(String paramName : paramsToAdd)
      {
         if((currentParamNames != null) && currentParamNames.contains(paramName))
            continue;
         
         String paramValue;
         
         if(paramName.equals(PARAM_SDK_VERSION))
         {
            paramValue = "6.0.6";
         }
         else if(paramName.equals(PARAM_APPLICATION_VERSION_NAME))
         {
            paramValue = ContextUtils.getApplicationVersionName(context);
         }
         else if(paramName.equals(PARAM_APPLICATION_VERSION_CODE))
         {
            Integer applicationVersionCode = ContextUtils.getApplicationVersionCode(context);
            paramValue = (applicationVersionCode == null ? null : applicationVersionCode.toString());
         }
         else if(paramName.equals(PARAM_DEVICE))
         {
            JSONObject deviceJson = new JSONObject();
            
            try
            {
               deviceJson.put("type", "android");
               
               if(includeDeviceIdentifiers)
               {
                  deviceJson.put("mac_address", ContextUtils.getMacAddress(context));

                  String deviceSerialNumber;
                  try
                  {
                     // Releases newer than FROYO expose Build.SERIAL, which is read here by
                     // reflection; older ones fall back to a system property. Any failure leaves
                     // the serial number null and logs the error, so the rest of the device object
                     // is still built.
                     deviceSerialNumber = (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ?
                        (String)Build.class.getField("SERIAL").get(null) :
                        Util.getSystemProperty("ro.serialno"));
                  }
                  catch(Throwable ex)
                  {
                     deviceSerialNumber = null;
                     Log.e("PCAPIRequest", "Error retrieving device serial number", ex);
                  }

                  deviceJson.put("serial_number", deviceSerialNumber);
                  
                  // The telephony fields are added only when a TelephonyManager is available.
                  TelephonyManager telephonyManager = ContextUtils.getTelephonyManager(context);
                  if(telephonyManager != null)
                  {
                     deviceJson.put("phone_radio_type", TelephonyUtils.phoneTypeToString(telephonyManager.getPhoneType()));
                     deviceJson.put("network_operator_code", TelephonyUtils.operatorStringToCode(telephonyManager.getNetworkOperator()));
                     deviceJson.put("sim_operator_code", TelephonyUtils.operatorStringToCode(telephonyManager.getSimOperator()));
                  }

                  JSONObject platformSpecificIdJson = new JSONObject();
                  platformSpecificIdJson.put("telephony_device_id", ContextUtils.getTelephonyDeviceId(context));
                  platformSpecificIdJson.put("android_id", ContextUtils.getAndroidId(context));
                  platformSpecificIdJson.put("legacy_id", ContextUtils.getLegacyDeviceId(context));
                  deviceJson.put("platform_specific_id", platformSpecificIdJson);
               }
               
               // Language, country and android_version are sent even when device identifiers are
               // excluded.
               Locale locale = Locale.getDefault();
               deviceJson.put("language", locale.getLanguage());
               deviceJson.put("country", locale.getCountry());
               
               JSONObject systemInfoJson = new JSONObject();
               systemInfoJson.put("android_version", Build.VERSION.SDK_INT);
               
               if(includeDeviceIdentifiers)
               {
                  systemInfoJson.put("android_device_name", Build.DEVICE);
                  systemInfoJson.put("android_build_id", Build.ID);
                  systemInfoJson.put("android_product_id", Build.PRODUCT);
                  systemInfoJson.put("android_manufacturer", Build.MANUFACTURER);
                  systemInfoJson.put("android_model", Build.MODEL);
               }
               
               deviceJson.put("system_info", systemInfoJson);
            }
            catch(JSONException ex)
            {
               // On a JSON error the object built so far is still serialized below, so the
               // parameter may lack the later fields.
               Log.e("PCAPIRequest", "Error constructing device parameter object", ex);
            }
            
            paramValue = deviceJson.toString();
         }
         else if(paramName.equals(PARAM_DEVICE_USER_KEY))
         {
            // device_user_key is allowed only together with device identifiers. Its value can only
            // come from paramDefaultValues; without one it is sent as an empty string.
            if(!includeDeviceIdentifiers)
               throw new IllegalArgumentException("De-identified requests cannot contain the parameter [" + PARAM_DEVICE_USER_KEY + "]");
            
            // No value is generated here; the default value (if any) is used below
            paramValue = null;
         }
         else
         {
            throw new IllegalArgumentException("Unrecognized parameter name [" + paramName + "]");
         }
         
         if(paramValue == null)
         {
            paramValue = (paramDefaultValues == null ? null : paramDefaultValues.get(paramName));
            if(paramValue == null)
               paramValue = "";
         }
         
         params.add(new BasicNameValuePair(paramName, paramValue));
      }

      return params;
   }

   /**
    * Builds a request for the given method; a null method falls through to POST. The Accept header
    * asks for JSON, and a non-null appId is sent as Basic authorization. Params go into a UTF-8
    * form body for POST and PUT, and into the URL query for GET and DELETE.
    */
   public static HttpUriRequest constructAPIRequest(RequestMethod method,
                                                    String appId,
                                                    String resourceUrl,
                                                    List<? extends NameValuePair> params)
   {
      HttpRequestBase apiRequest;
      
      if(method == RequestMethod.DELETE)
         apiRequest = new HttpDelete(resourceUrl);
      else if(method == RequestMethod.GET)
         apiRequest = new HttpGet(resourceUrl);
      else if(method == RequestMethod.PUT)
         apiRequest = new HttpPut(resourceUrl);
      else
         apiRequest = new HttpPost(resourceUrl);
      
      apiRequest.setHeader("Accept", "application/json");
      
      try
      {
         if(appId != null)
            apiRequest.setHeader("Authorization", "Basic " +
               Base64Coder.encodeString(appId, "UTF-8"));
         
         if(params != null)
         {
            if(apiRequest instanceof HttpEntityEnclosingRequestBase)
            {
               ((HttpEntityEnclosingRequestBase)apiRequest).setEntity(
                  new UrlEncodedFormEntity(params, "utf-8"));
            }
            else
            {
               String query = UriUtils.buildQuery(params, true);
               // If UriUtils.buildQuery returns null, the URI is left unchanged.
               if(query != null)
                  apiRequest.setURI(UriUtils.appendQuery(apiRequest.getURI(), query));
            }
         }
      }
      catch(UnsupportedEncodingException ex)
      {
         // This should never happen.
         throw new RuntimeException(ex);
      }
      
      return apiRequest;
   }
   
   /**
    * Turns a raw HTTP response into a JSONObject for the JsonResponseHandler. The body is read and
    * parsed before the status is checked, so a server message in an error body can go into the
    * exception text.
    */
   protected static class ApiHttpResponseHandler implements HttpResponseHandler
   {
      private final String requestUrl;
      private final JsonResponseHandler jsonResponseHandler;
      private final boolean debug;
      
      protected ApiHttpResponseHandler(String url, JsonResponseHandler jsonResponseHandler, boolean debug)
      {
         this.requestUrl = url;
         this.jsonResponseHandler = jsonResponseHandler;
         this.debug = debug;
      }
      
      @Override public void handleResponse(HttpResponse response) throws IOException
      {
         try
         {
            String responseString = null;
            JSONObject jsonResponse = null;
            
            HttpEntity responseEntity = response.getEntity();
            // A missing entity or content stream leaves both responseString and jsonResponse null.
            InputStream responseStream = (responseEntity == null ? null : responseEntity.getContent());
            
            if(responseStream != null)
            {
               try
               {
                  String charSet;
                  // An unreadable or empty charset falls back to UTF-8.
                  try { charSet = EntityUtils.getContentCharSet(responseEntity); }
                  catch(Throwable ex) {
                     Log.w("PCAPIRequest", "Error determining character set from response for URL [" + requestUrl + "]", ex);
                     charSet = null;
                  }
                  
                  String responseBody = IoUtils.inputStreamToString(responseStream,
                     (charSet == null || charSet.equals("") ? "UTF-8" : charSet));
                  
                  // An empty body counts as no response. Invalid JSON is logged and leaves
                  // jsonResponse null rather than failing the request.
                  if(!responseBody.equals(""))
                  {
                     responseString = responseBody;
                     try
                     {
                        jsonResponse = new JSONObject(new JSONTokener(responseString));
                        if(debug)
                           Log.d("PCAPIRequest", "JSON response for URL [" + requestUrl + "]: " + jsonResponse);
                     }
                     catch(JSONException ex)
                     {
                        jsonResponse = null;
                        Log.e("PCAPIRequest", "Server returned invalid JSON for URL [" + requestUrl + "]", ex);
                     }
                  }
               }
               finally
               {
                  // Closed even when reading throws.
                  responseStream.close();
               }
            }
            
            if(debug && responseString == null)
               Log.d("PCAPIRequest", "Server returned empty response for URL [" + requestUrl + "]");
            
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, is a failure. Example: a 401
            // whose body is {"message":"x"} gives "REQUEST FOR URL [u] FAILED WITH STATUS: 401
            // (MISSING APP ID). SERVER MESSAGE: x".
            if(statusCode != HttpStatus.SC_OK)
            {
               String errorMsg = "REQUEST FOR URL [" + requestUrl + "] FAILED WITH STATUS: " + statusCode;
               
               switch(statusCode)
               {
                  case HttpStatus.SC_BAD_REQUEST:
                  {
                     errorMsg += " (MISSING REQUIRED PARAM)";
                     break;
                  }
                  case HttpStatus.SC_UNAUTHORIZED:
                  {
                     errorMsg += " (MISSING APP ID)";
                     break;
                  }
               }
               
               if(jsonResponse != null && jsonResponse.has("message"))
                  errorMsg += ". SERVER MESSAGE: " + jsonResponse.getString("message");
               
               // HttpResponseException is an IOException, so submitHTTPRequest passes it to its
               // exceptionHandler, and the JSON handler is skipped.
               throw new HttpResponseException(statusCode, errorMsg);
            }
            
            // On a 200 whose body is missing, empty or unparsable, the handler receives null.
            if(jsonResponseHandler != null)
               jsonResponseHandler.handleResponse(jsonResponse);
         }
         catch(JSONException ex)
         {
            // A JSONException escaping the try, such as one from getString, is logged and
            // swallowed here, so it never reaches the exceptionHandler.
            Log.e("PCAPIRequest", "Unexpected error processing JSON for URL [" + requestUrl + "]", ex);
         }
      }
      
      /**
       * These accessors let subclasses reuse the wrapper's URL, JSON handler and debug flag.
       */
      protected String getURL()
      {
         return requestUrl;
      }
      
      protected JsonResponseHandler getJsonResponseHandler()
      {
         return jsonResponseHandler;
      }
      
      protected boolean getDebug()
      {
         return debug;
      }
   }

   /**
    * Schedules the runnable. Both submitAPIRequest and submitHTTPRequest use it, so each API
    * request takes two tasks. The returned Future is ignored here.
    */
   protected abstract Future<?> submitTask(Runnable runnable);
}
