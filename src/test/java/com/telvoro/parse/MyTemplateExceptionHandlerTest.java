/*
 * Checks that the custom handler writes a fixed red HTML placeholder where an expression fails and
 * lets processing continue, so the text on both sides of the failing reference still appears.
 */
package com.telvoro.parse;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.junit.Test;

import freemarker.template.Configuration;
import freemarker.template.Template;

public class MyTemplateExceptionHandlerTest {
	@Test
	public void writesThePlaceholderAndGoesOn() throws Exception
	{
		Configuration cfg=new Configuration(Configuration.VERSION_2_3_34);
		cfg.setTemplateExceptionHandler(new MyTemplateExceptionHandler());
		// Turned off so only the handler's output shows.
		cfg.setLogTemplateExceptions(false);
		StringWriter out=new StringWriter();
		new Template("t",new StringReader("a${missing}b"),cfg).process(new HashMap<String,Object>(),out);
		assertEquals("a<div style='color: red'>[此处有错误，具体请看 控制台]</div>b",out.toString());
	}
}
