package Manager;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;

import java.net.URI;

public class PropertiesServiceManager {

    private static ApplicationPropertiesService propertiesService = (ApplicationPropertiesService)ComponentLocator.getComponent(ApplicationPropertiesService.class);

    public static String getServerUrl() {
        URI baseUrl = propertiesService.getBaseUrl();
        return baseUrl.toString();
    }
}
