/*
 * Replaces a failed template part with a red inline marker whose text says an error is here and
 * points to the console. If writing the marker fails, that failure is rethrown as a
 * TemplateException.
 */
package com.telvoro.parse;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

public class MyTemplateExceptionHandler implements TemplateExceptionHandler {

    public void handleTemplateException(TemplateException te, Environment env, Writer out) throws TemplateException {
        try {
            out.write("<div style='color: red'>[此处有错误，具体请看 控制台]</div>");
        } catch (IOException e) {
            throw new TemplateException("Failed to print error message. Cause: " + e, env);
        }
    }
}
