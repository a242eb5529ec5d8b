/*
 * Returns a new map whose single entry is the current time under the key "getURL".
 */
package com.telvoro.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Util {
	public static Map<String,Object> ParseJSONToRequest(String JSON_Object)
	{
		HashMap<String,Object> request=new HashMap<String,Object>();
		
		request.put("getURL", new Date());
		return request;
	}
}
