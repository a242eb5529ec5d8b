/*
 * Drives Ftl.main end to end the way a caller would. Each test writes a template under a temporary
 * folder, passes an options JSON naming dir and path (plus optional ftlFormat) and a data JSON,
 * then compares what was printed. run swaps System.out and System.err for UTF-8 buffers and
 * restores them in finally, and err holds the error text of the latest run that returned.
 */
package com.telvoro.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtlTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	private String err;

	private String write(String name,String template) throws IOException
	{
		Path file=folder.getRoot().toPath().resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file,template.getBytes(StandardCharsets.UTF_8));
		// Backslashes become slashes so the path can be pasted into a JSON string without
		// escaping.
		return folder.getRoot().getPath().replace("\\","/");
	}

	/**
	 * Runs Ftl.main as a user would and returns what it printed; standard error is kept in err.
	 */
	private String run(String options,String data) throws IOException
	{
		PrintStream oldOut=System.out;
		PrintStream oldErr=System.err;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes=new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(out,true,"UTF-8"));
			System.setErr(new PrintStream(errBytes,true,"UTF-8"));
			Ftl.main(options,data);
		}
		finally
		{
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		// Reached only when main returns normally; the error test relies on main printing failures
		// rather than throwing.
		err=errBytes.toString("UTF-8");
		return out.toString("UTF-8");
	}

	private String render(String template,String moreOptions,String data) throws IOException
	{
		String dir=write("t.ftl",template);
		// moreOptions is spliced straight after the path member, so it must start with a comma, as
		// in ,"ftlFormat":true.
		return run("{\"dir\":\""+dir+"\",\"path\":\"t.ftl\""+moreOptions+"}",data);
	}

	@Test
	public void rendersDataToStandardOutput() throws IOException
	{
		String result=render("${s} ${n} <#list l as i>${i}</#list> ${o.a.b}","",
			"{\"s\":\"中文\",\"n\":3.5,\"l\":[1,2],\"o\":{\"a\":{\"b\":\"deep\"}}}");
		assertEquals("中文 3.5 12 deep",result);
	}

	@Test
	public void takesBackslashesInDirAndPathAsSlashes() throws IOException
	{
		// The Java literal \\\\ is a JSON-escaped backslash, so main receives real backslashes in
		// dir and path and must still find sub/b.ftl.
		String dir=write("sub/b.ftl","${x}").replace("/","\\\\");
		assertEquals("ok",run("{\"dir\":\""+dir+"\",\"path\":\"sub\\\\b.ftl\"}","{\"x\":\"ok\"}"));
	}

	@Test
	public void turnsDateMarkersIntoDatesAtEveryDepth() throws IOException
	{
		// CJX_DATE:86400000 becomes a date of 86400000 ms, shown as year 1970, at any depth; a
		// marker with no digits stays text, and JSON nulls take the - default.
		String result=render("${d?long?c} ${d?string(\"yyyy\")} ${o.d?long} ${l[0]?long} ${l[1].d?long} ${e} ${n!\"-\"}${o.n!\"-\"}${l[2]!\"-\"}","",
			"{\"d\":\"CJX_DATE:86400000\",\"o\":{\"d\":\"CJX_DATE:5\",\"n\":null},\"l\":[\"CJX_DATE:6\",{\"d\":\"CJX_DATE:7\"},null],\"e\":\"CJX_DATE:\",\"n\":null}");
		assertEquals("86400000 1970 5 6 7 CJX_DATE: ---",result);
	}

	@Test
	public void buildsTheMockRequestParametersAndBodyFields() throws IOException
	{
		String result=render("${request.requestURI} ${request.requestURL} ${request.queryString} ${request.getHeader(\"Host\")} "
			+"<#list request.headerNames as h>${h},</#list> <#list request.cookies as c>${c.name}=${c.value};</#list> "
			+"${request.getParameter(\"a\")} ${request.parameterMap.b} <#list request.parameterNames as n>${n},</#list> "
			+"${request.serverName} ${request.serverPort?c} ${request.protocol} ${request.scheme} ${Parameters.a} ${user} ${age}","",
			"{\"request\":{\"headers\":{\"Host\":\"ex.com\",\"Cookie\":\"sid=abc; lang=zh\"},\"query\":{\"a\":\"1\",\"b\":\"2\"},"
			+"\"body\":{\"user\":\"tom\",\"age\":30},\"hostname\":\"ex.com\",\"pathname\":\"/p\",\"protocol\":\"http\","
			+"\"httpVersion\":\"1.1\",\"port\":8080}}");
		// The URL joins protocol, hostname and pathname, the query string joins query members in
		// order, protocol and httpVersion give http/1.1, and body fields appear as top-level
		// variables.
		assertEquals("/p http://ex.com/p a=1&b=2 ex.com Host,Cookie, sid=abc;lang=zh; 1 2 a,b, ex.com 8080 http/1.1 http 1 tom 30",
			result);
		// Trailing = signs stay in a cookie value, a pair without = gets an empty value, and with
		// no query getParameter yields null, so none prints.
		assertEquals("sid=YWJj==;flag=; none",render("<#list request.cookies as c>${c.name}=${c.value};</#list> ${request.getParameter(\"a\")!\"none\"}","",
			"{\"request\":{\"headers\":{\"Cookie\":\"sid=YWJj==; flag\"},\"hostname\":\"h\",\"pathname\":\"/\",\"protocol\":\"http\",\"httpVersion\":\"1.1\",\"port\":80}}"));
	}

	@Test
	public void escapesHtmlOnlyWhenFtlFormatIsTrue() throws IOException
	{
		// Only a JSON boolean true turns escaping on; the string "true" or no flag leaves markup
		// as is.
		assertEquals("&lt;b&gt;",render("${x}",",\"ftlFormat\":true","{\"x\":\"<b>\"}"));
		assertEquals("<b>",render("${x}",",\"ftlFormat\":\"true\"","{\"x\":\"<b>\"}"));
		assertEquals("<b>",render("${x}","","{\"x\":\"<b>\"}"));
	}

	@Test
	public void printsErrorsOnStandardErrorWithoutThrowing() throws IOException
	{
		// Each failure below names its exception class on standard error while main itself does
		// not throw.
		assertEquals("",render("${x}","","not json"));
		assertTrue(err,err.contains("org.codehaus.jackson.JsonParseException"));
		assertEquals("",run("not json","{}"));
		assertTrue(err,err.contains("org.codehaus.jackson.JsonParseException"));
		String dir=write("t.ftl","");
		assertEquals("",run("{\"dir\":\""+dir+"\",\"path\":\"none.ftl\"}","{}"));
		assertTrue(err,err.contains("freemarker.template.TemplateNotFoundException"));
		render("${missing}","","{}");
		assertTrue(err,err.contains("freemarker.core.InvalidReferenceException"));
	}
}
