// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.soy.renderer;

import java.util.Map;

/**
 * Bitbucket's renderer also has String-returning overloads.
 */
public interface SoyTemplateRenderer {
    /** Renders a template of the web resource module named by its complete key ("plugin key:module key"). */
    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
