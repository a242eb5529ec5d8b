/*
 * Renders a FreeMarker template to standard output in UTF-8 from two JSON strings given on the
 * command line: an options string and a data model. initData parses both strings into ordered
 * maps. parseFtl configures the shared Configuration and processes the template with the model
 * that detailData builds. While the model is built, strings starting with CJX_DATE become Date
 * objects at any nesting depth, and a "request" entry becomes a MyRequest object. initData must
 * run before parseFtl, because parseFtl and detailData read option and data.
 */
package com.telvoro.parse;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Ftl {

	private Configuration cfg = null;
	private LinkedHashMap<String,Object> data;                                
	private LinkedHashMap<String,Object> option;
	
	public Ftl()
	{
		cfg = new Configuration();
	}
	
	private void initData(String optionString,String dataString) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper(); 
		// Jackson maps JSON objects to LinkedHashMap and arrays to ArrayList by default, keeping
		// key order. That is what lets these casts and the class-name checks in detailDate hold.
		data = (LinkedHashMap<String,Object>) mapper.readValue(dataString, Map.class);
		option = (LinkedHashMap<String,Object>) mapper.readValue(optionString, Map.class);
	}
	
	private void parseFtl(Writer out) throws IOException, TemplateException 
	{
	    String rootPath=(String)option.get("dir");
	    String path=(String)option.get("path"); 
	    
	    // Backslashes become forward slashes, so C:\tpl is read as C:/tpl. path is resolved
	    // relative to dir.
	    rootPath=rootPath.replaceAll("\\\\", "/");
	    path=path.replaceAll("\\\\", "/");
	   
	    cfg.setDirectoryForTemplateLoading(new File(rootPath));
	    
	    // 设置默认输出
	    cfg.setAutoFlush(true);
	    cfg.setDefaultEncoding("UTF-8");
	    cfg.setEncoding(Locale.CHINA, "UTF-8");
	    cfg.setObjectWrapper(new DefaultObjectWrapper());
	    cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
	       
	    // 通过反射设置 HTML 输出格式，兼容没有 OutputFormat 的版本
	    Class cfgClass=cfg.getClass();
	 	try
	 	{	
	 		// If ftlFormat is missing, get returns null and equals throws. That case, and a
	 		// FreeMarker without the OutputFormat classes, both land in the catch below and leave
	 		// the default output format.
	 		if(option.get("ftlFormat").equals(true))
	 	    {
	 	    	Class<?> outputFormatClass=Class.forName("freemarker.core.OutputFormat");
	    		Class<?> htmlOutputFormatClass=Class.forName("freemarker.core.HTMLOutputFormat");
	    		
	    		Method setOutputFormatMethod=cfgClass.getMethod("setOutputFormat", outputFormatClass);
	    		Field instanceField=htmlOutputFormatClass.getField("INSTANCE");
	    		
	    		// INSTANCE is a static field, so the object passed to get plays no part in the
	    		// lookup.
	    		setOutputFormatMethod.invoke(cfg,instanceField.get(htmlOutputFormatClass));
	    	}
	 	}catch(Exception e)
	 	{
	 	}
	    // 获取ftl文件
	    Template template = cfg.getTemplate(path, Locale.CHINA);

	    // 数据输出
	    template.process(detailData(), out);
	    out.flush();
	}

	private HashMap<String,Object> detailData() throws JsonParseException, JsonMappingException, IOException
	{
		HashMap<String,Object> mockData = new HashMap<String,Object>();
		
		if(data != null && data.size() >0)
		{
			// Keys are added to mockData in data's order. Body fields, "Parameters", "request" and
			// other top-level keys share one namespace, so the last put of a name wins.
			for(String key:data.keySet())
			{
				if(key.equals("request"))
				{
					Map<String,Object> req=(Map<String,Object>)data.get("request");

					MyRequest request=new MyRequest(req);
					LinkedHashMap<String,String> parameters=request.getParameterMap();

					mockData.put("Parameters", parameters);
					mockData.put("request", request);
					
					// Each body field also becomes a top-level template variable.
					LinkedHashMap<String,String> body=(LinkedHashMap<String,String>)req.get("body");
					if(body != null && body.size()>0)
					{
						for(String k : body.keySet())
						{
							mockData.put(k, body.get(k));
						}
					}
				}
				else
				{
					// detailDate rewrites the value inside data itself, so it must run before the
					// get that copies the value into the model.
					detailDate(key,data);
					mockData.put(key, data.get(key));	
				}
			}
		}
		
		return mockData;
	}
	

	private void detailDate(String key,LinkedHashMap<String,Object> data)
	{	
		if(key != null && data !=null && data.size()>0)
		{
			Object value=data.get(key);
			String typeName=value==null?null:value.getClass().getName();
			
			if("java.lang.String".equals(typeName))
			{
				String val=((String)value);
				if(val.startsWith("CJX_DATE"))
				{
					// For example, "CJX_DATE:1000" splits into [CJX_DATE, 1000] and becomes new
					// Date(1000). A bare "CJX_DATE" has one part and stays a string.
					String[] tmp=val.split(":");
					if(tmp != null && tmp.length > 1)
					{
						long time=Long.parseLong(tmp[1].trim());
						Date d=new Date(time);
						// Replacing the value of an existing key is not a structural change, so
						// this put is allowed while the caller iterates keySet.
						data.put(key, d);
					}
				}
				return;
			}
			// Exact class names are compared, so only plain LinkedHashMap and ArrayList values are
			// walked into.
			if("java.util.LinkedHashMap".equals(typeName))
	    	{
	    		LinkedHashMap<String, Object> tmp=(LinkedHashMap<String, Object>) value;
	    		for(String k:tmp.keySet())
	    		{
	    			detailDate(k, tmp);
	    		}
	    		return;
	    	}
	    	if("java.util.ArrayList".equals(typeName))
	    	{
	    		ArrayList<Object> tmp=(ArrayList<Object>)value;
	    		detailDate(tmp);
	    	}
		}
	}
	
	/**
	 * Applies the same conversion to list elements, replacing each converted element in place by
	 * index.
	 */
	private void detailDate(ArrayList<Object> data)
	{
		if(data!=null && data.size()>0)
		{
			for(int index=0;index< data.size();index++)
			{
				Object s=data.get(index);
				
				String typeName=s==null?null:s.getClass().getName();
				
				if("java.lang.String".equals(typeName))
				{
					String val=((String)s);
					if(val.startsWith("CJX_DATE"))
					{
						String[] tmp=val.split(":");
						if(tmp != null && tmp.length > 1)
						{
							long time=Long.parseLong(tmp[1].trim());
							Date d=new Date(time);
							data.set(index, d);
						}
					}
					continue;
				}
				if("java.util.LinkedHashMap".equals(typeName))
		    	{
		    		LinkedHashMap<String, Object> tmp=(LinkedHashMap<String, Object>) s;
		    		for(String k:tmp.keySet())
		    		{
		    			detailDate(k, tmp);
		    		}
		    		continue;
		    	}
		    	if("java.util.ArrayList".equals(typeName))
		    	{
		    		ArrayList<Object> tmp=(ArrayList<Object>)s;
		    		detailDate(tmp);
		    	}
			}
		}
	}
	
	public static void main(String... args) {

	    Ftl ftl=new Ftl();             
	    
	    Writer out = null;
	    try
	    {
	    	// args[0] holds the options JSON (dir, path, ftlFormat) and args[1] holds the data
	    	// JSON.
	    	String optionString=args[0];
	    	String dataString=args[1];
	    	
	    	ftl.initData(optionString,dataString);
	    	
	    	// The writer wraps System.out, so closing it in finally also closes standard output.
	    	out = new OutputStreamWriter(System.out, Charset.forName("UTF-8").newEncoder());
	    	ftl.parseFtl(out);
	    } catch (JsonParseException e) {
	        e.printStackTrace();
	    } catch (JsonMappingException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }catch (TemplateException e) {
	        e.printStackTrace();
	    }
	    finally
	    {
	    	try
	    	{
	    		if(out != null)
	    		{
	    			out.close();
	    		}
	    	}
	    	catch(IOException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	}
}
