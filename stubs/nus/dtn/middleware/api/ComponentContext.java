/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

import java.util.Dictionary;

import org.osgi.framework.ServiceRegistration;

/**
 * What the middleware gives a component: middleware events and the
 * registration of its services.
 */
public interface ComponentContext {

	public void addMiddlewareListener(MiddlewareListener listener);

	public void removeMiddlewareListener(MiddlewareListener listener);

	public ServiceRegistration registerService(String interfaceName,
			Object service, Dictionary properties);
}
