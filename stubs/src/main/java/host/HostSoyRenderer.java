// Stand-in for the host's soy template renderer: hands on to Google Closure Templates and reads Java objects through their getters.
package host;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compiles each registered module's soy files into a tofu on first render, cached until the module
 * is registered again, and renders the named template with data turned into maps and lists whose
 * Java objects are read through their getters only when a template reaches them.
 */
public class HostSoyRenderer implements SoyTemplateRenderer {
    private final Map<String, List<URL>> modules = new ConcurrentHashMap<>();
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    /** Registers the .soy files of a web resource module under its complete key. */
    public void addModule(String completeModuleKey, List<URL> soyFiles) {
        modules.put(completeModuleKey, soyFiles);
        compiled.remove(completeModuleKey);
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            SoyTofu tofu = compiled.computeIfAbsent(completeModuleKey, key -> {
                SoyFileSet.Builder builder = SoyFileSet.builder();
                modules.get(key).forEach(builder::add);
                return builder.build().compileToTofu();
            });
            tofu.newRenderer(templateName).setData((Map<String, ?>) readable(data)).render(appendable);
        } catch (RuntimeException e) {
            throw new SoyException("Failed to render " + templateName + " of " + completeModuleKey, e);
        }
    }

    /** Values the templates can read: maps and lists as views, other objects as maps of their getters, read when reached. */
    @SuppressWarnings("unchecked")
    static Object readable(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            return Maps.transformValues((Map<String, Object>) value, HostSoyRenderer::readable);
        }
        if (value instanceof Iterable) {
            return Lists.transform(Lists.newArrayList((Iterable<Object>) value), HostSoyRenderer::readable);
        }
        return new AbstractMap<String, Object>() {
            @Override
            public Set<Entry<String, Object>> entrySet() {
                Map<String, Object> properties = new LinkedHashMap<>();
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && method.getParameterCount() == 0 && !name.equals("getClass")) {
                        try {
                            properties.put(Introspector.decapitalize(name.substring(prefix)), readable(method.invoke(value)));
                        } catch (ReflectiveOperationException e) {
                            // a getter that cannot be read is left out
                        }
                    }
                }
                return properties.entrySet();
            }
        };
    }
}
