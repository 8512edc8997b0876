/*
 * Returns the server's configured base URL as a string; the properties service is looked up once
 * when the class is initialised rather than injected.
 */
package Manager;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;

public class PropertiesServiceManager {

    private static ApplicationPropertiesService propertiesService = ComponentLocator.getComponent(ApplicationPropertiesService.class);

    public static String getServerUrl() {
        return propertiesService.getBaseUrl().toString();
    }
}
