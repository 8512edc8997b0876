/*
 * Base for the plug-in's servlets. A subclass passes in the Soy renderer through the constructor
 * and calls render to write an HTML page from a named template in the plug-in's soy-templates
 * module. A template failure reaches the servlet container as a ServletException.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.PluginConfigurationManagerSingleton;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends HttpServlet {

    private static final String TEMPLATES_MODULE_KEY = PluginConfigurationManagerSingleton.PLUGIN_KEY + ":soy-templates";

    private final SoyTemplateRenderer soyTemplateRenderer;

    protected AbstractServlet(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    protected void render(HttpServletResponse response, String templateName, Map<String, Object> data) throws ServletException, IOException {
        // This is set before getWriter is called, so the writer encodes the page in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        try {
            soyTemplateRenderer.render(response.getWriter(), TEMPLATES_MODULE_KEY, templateName, data);
        } catch (SoyException e) {
            throw new ServletException(e);
        }
    }
}
