// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.sal.api.component;

import java.util.function.Function;

/** Static lookup of the host's components; the host sets the locator at start. */
public class ComponentLocator {
    private static Function<Class<?>, Object> locator;

    /**
     * Takes a function here, where Bitbucket's takes a ComponentLocator instance.
     */
    public static void setComponentLocator(Function<Class<?>, Object> hostLocator) {
        locator = hostLocator;
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(locator.apply(type));
    }
}
