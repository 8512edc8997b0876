// Stand-in for the Bitbucket host (no registry serves it): its event publisher and the plugin framework's PluginEventManager.
package host;

import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands each event to the listener methods whose one parameter takes its type, as the host does. */
public class HostEvents implements PluginEventManager {
    private static final Logger logger = LoggerFactory.getLogger(HostEvents.class);

    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    /** Adds the methods of the listener that carry the annotation. */
    public void scan(Object listener, Class<? extends Annotation> annotation) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 1) {
                listeners.add(new Object[]{listener, method});
            }
        }
    }

    @Override
    public void register(Object listener) {
        scan(listener, PluginEventListener.class);
    }

    public void publish(Object event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    // Each matching listener runs on the publishing thread before publish returns,
                    // unlike Bitbucket, which hands most events to its listeners on other threads.
                    method.invoke(listener[0], event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // the host logs a listener's failure and goes on with the others
                    logger.error("Listener " + method + " failed on " + event.getClass().getSimpleName(), e.getCause() == null ? e : e.getCause());
                }
            }
        }
    }

    /** Removes the listener's methods, whichever way they were added. */
    @Override
    public void unregister(Object listener) {
        listeners.removeIf(entry -> entry[0] == listener);
    }
}
