/*
 * Thread-safe registry of services by name. Adding under an existing name replaces the old
 * service, and an unknown name looks up to null.
 */
package tmax.jtmax.engine;

import java.util.concurrent.ConcurrentHashMap;

import tmax.jtmax.JtmaxService;

public class JeusServices {
    private final ConcurrentHashMap<String, JtmaxService> services = new ConcurrentHashMap<String, JtmaxService>();

    public void addService(String name, JtmaxService service) {
        services.put(name, service);
    }

    public JtmaxService getService(String name) {
        return services.get(name);
    }
}
