/*
 * Checks that parsing empty JSON yields a request map whose single entry, getURL, is a Date taken
 * during the call.
 */
package com.telvoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class UtilTest {
	@Test
	public void returnsOnlyTheCurrentTimeUnderGetURL()
	{
		long before=System.currentTimeMillis();
		Map<String,Object> request=Util.ParseJSONToRequest("{}");
		long time=((Date)request.get("getURL")).getTime();
		assertEquals(1,request.size());
		assertTrue(time>=before && time<=System.currentTimeMillis());
	}
}
