package com.evsavio.android.http;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for building HTTP request parameters.
 */
public class HttpUtils
{
    /**
     * Creates a list of NameValuePairs from a map.
     *
     * @param   <T1>    Key type.
     * @param   <T2>    Value type.
     * @param   map     Param map.
     *
     * @return  Param list copied from the map.
     */
    public static <T1, T2> List<NameValuePair> parameterListFromMap(Map<T1, T2> map)
    {
        // Each key and value is stored via toString(), so a null key or null value throws
        // NullPointerException. An empty map gives an empty list.
        List<NameValuePair> paramList = new ArrayList<NameValuePair>(map.size());
        for (Map.Entry<T1, T2> entry : map.entrySet())
        {
            // Order follows the map's iteration order; for a HashMap that order is unspecified.
            paramList.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
        }
        return paramList;
    }

    /**
     * Creates a list of NameValuePairs from a JSONObject.
     *
     * @param   obj     Param object.
     *
     * @return  Param list copied from the JSONObject.
     *
     * @throws	NullPointerException	Thrown if the argument is null.
     */
    public static List<NameValuePair> parameterListFromJsonObject(JSONObject obj)
    {
    	if (obj == null) throw new NullPointerException("Argument object cannot be null");

        // obj.length() only sizes the list up front; the loop below adds one pair per key.
        List<NameValuePair> paramList = new ArrayList<NameValuePair>(obj.length());
        try
        {
	        for (Iterator<String> keys = obj.keys(); keys.hasNext();)
	        {
	        	String key = keys.next();
	            // Nested objects and arrays are flattened to their JSON text by toString(), not
	            // expanded into separate parameters.
	            paramList.add(new BasicNameValuePair(key, obj.get(key).toString()));
	        }
	        return paramList;
        }
        catch (JSONException jse)
        {
        	/* A key returned by the iterator is no longer present in the object. */
        	throw new ConcurrentModificationException("An entry was removed from the argument object: " + jse.getMessage());
        }
    }
}
