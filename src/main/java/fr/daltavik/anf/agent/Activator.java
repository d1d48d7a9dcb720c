/*
 * Starts the agent bundle by registering a Resources instance as an OSGi service, then prepares
 * the configuration directory and file. Preparing the configuration may construct a passif or call
 * passif.onPause(). On stop it calls passif.onPause(), ignoring any exception, before it
 * unregisters the service. updated ignores any pushed configuration.
 */
package fr.daltavik.anf.agent;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator, ManagedService {

    /**
     * Set by start and used by stop, so stop relies on start having succeeded.
     */
    private ServiceRegistration<?> registrations;

    public void start(final BundleContext bundleContext) throws Exception {

        registrations = bundleContext.registerService(Resources.class, new Resources(), null);

        configuration conf = new configuration();
        conf.create_config_directory();

    }


    public void stop(final BundleContext context) throws Exception {
        try {
            passif.onPause();
        } catch (Exception e) {}
        registrations.unregister();
    }


    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {

    }
}
