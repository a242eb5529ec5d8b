/*
 * Holds request details read from a map, such as one parsed from JSON, and exposes them through
 * servlet-style getters for templates. The constructor does all the work: it splits the Cookie
 * header, rebuilds a query string from the query map, and joins scheme, host and path into a URL.
 * The getters return the stored values.
 */
package com.telvoro.parse;

import com.telvoro.model.Cookie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class MyRequest {
	private String requestURI;
	private String requestURL;
	private LinkedHashMap<String,String> headers;
	private ArrayList<Cookie>  cookies;
	private String queryString;
	private LinkedHashMap<String, String> parameterMap;
	
	private String serverName;
	private String scheme;
	private String protocol;
	private int serverPort;


	@SuppressWarnings("unchecked")
	public MyRequest(Map<String,Object> data) throws JsonParseException, JsonMappingException, IOException {
		// headers must be present, because the Cookie lookup on the next line dereferences it.
		headers=(LinkedHashMap<String, String>) data.get("headers");
		
		
		String cookieString=headers.get("Cookie");
		if(cookieString != null && !("".equals(cookieString)))
		{
			cookies=new ArrayList<Cookie>();
			// For example, "a=1; b=x=y; c" gives the pairs (a,1), (b,x=y) and (c,""). Splitting
			// with a limit of 2 keeps any later equals signs in the value. cookies stays null when
			// there is no Cookie header.
			String[] cookiePairs=cookieString.split("; *");
			for(int i=0;i<cookiePairs.length;i++)
			{
				String[] oneCookie=cookiePairs[i].split("=",2);
				cookies.add(new Cookie(oneCookie[0],oneCookie.length>1?oneCookie[1]:""));
			}
		}
		
		
		
		parameterMap=(LinkedHashMap<String, String>) data.get("query");
		
		if(parameterMap!=null && parameterMap.size()>0)
		{
			// For example, {a:1,b:2} yields "a=1&b=2&", and the trailing ampersand is cut below.
			// Values are appended as they are, without URL encoding.
			StringBuilder sb=new StringBuilder();
			for(String key:parameterMap.keySet())
			{
				sb.append(key);
				sb.append("=");
				sb.append(parameterMap.get(key));
				sb.append("&");
			}
			queryString=sb.toString();
		}
		
		if(!("".equals(queryString)) && queryString!=null)
		{
			queryString=queryString.substring(0, queryString.length()-1);
		}
		else
		{
			// A missing or empty query map gives a null query string.
			queryString=null;
		}
		
		serverName=(String)data.get("hostname");
		String pathname=(String)data.get("pathname");
		scheme=(String)data.get("protocol");
		String httpVersion=(String)data.get("httpVersion");
		// For example, protocol "http" and httpVersion "1.1" give "http/1.1".
		protocol=scheme+"/"+httpVersion;
		
		requestURI=pathname;
		// The port is not included in the URL.
		requestURL=scheme+"://"+serverName+pathname;
		// port must be present as a JSON integer, since unboxing a missing value throws.
		serverPort=(Integer)data.get("port");
	}



	public String getRequestURI() {
		return requestURI;
	}



	public String getRequestURL() {
		return requestURL;
	}



	public ArrayList<Cookie> getCookies() {
		return cookies;
	}

	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	public String getHeader(String key) {
		return headers.get(key);
	}

	public String getQueryString() {
		return queryString;
	}

	public String getParameter(String key) {
		return parameterMap==null?null:parameterMap.get(key);
	}
	
	public LinkedHashMap<String,String> getParameterMap() {
		return parameterMap;
	}



	public Set<String> getParameterNames() {
		return parameterMap==null?null:parameterMap.keySet();
	}


	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	public String getScheme() {
		return scheme;
	}

}
