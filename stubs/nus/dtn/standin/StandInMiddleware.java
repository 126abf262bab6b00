/* Stand-in for the DTN middleware, the host program that loads components (not part of this project). */
package nus.dtn.standin;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.ComponentListener;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareInterface;
import nus.dtn.middleware.api.InterfaceEvent;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * An in-process middleware. Components are named by their jar location and
 * each gets its own context; services are kept with their properties and
 * handed out by name and LDAP filter. Listeners are called outside the lock.
 */
public class StandInMiddleware implements DtnMiddlewareInterface {

	private final List<MiddlewareListener> middlewareListeners = new ArrayList<MiddlewareListener>();
	private final List<ComponentListener> componentListeners = new ArrayList<ComponentListener>();
	private final List<InterfaceListener> interfaceListeners = new ArrayList<InterfaceListener>();
	private final List<String> components = new ArrayList<String>();
	private final Map<String, String> loadedComponents = new HashMap<String, String>();
	private final List<Registration> services = new ArrayList<Registration>();
	private final Map<String, Registration> handedOut = new HashMap<String, Registration>();
	private int nextCookie = 1;

	/** Adds a component under its jar location and gives it its context. */
	public synchronized ComponentContext installComponent(final String jarLocation) {
		components.add(jarLocation);
		return new ComponentContext() {
			public void addMiddlewareListener(MiddlewareListener listener) {
				StandInMiddleware.this.addMiddlewareListener(listener);
			}

			public void removeMiddlewareListener(MiddlewareListener listener) {
				StandInMiddleware.this.removeMiddlewareListener(listener);
			}

			public ServiceRegistration registerService(String interfaceName,
					Object service, Dictionary properties) {
				Registration registration = new Registration(interfaceName,
						(IBinder) service, properties, jarLocation);
				synchronized (StandInMiddleware.this) {
					services.add(registration);
				}
				registration.fire(1);
				return registration;
			}
		};
	}

	/** Sends MiddlewareEvent 1 (started). */
	public void start() {
		fireMiddlewareEvent(1);
	}

	/** Sends MiddlewareEvent 2 (stopping). */
	public void stop() {
		fireMiddlewareEvent(2);
	}

	/** Sends MiddlewareEvent 3 (failed). */
	public void fail() {
		fireMiddlewareEvent(3);
	}

	public synchronized void addMiddlewareListener(MiddlewareListener listener) {
		middlewareListeners.add(listener);
	}

	public synchronized void removeMiddlewareListener(MiddlewareListener listener) {
		middlewareListeners.remove(listener);
	}

	public synchronized void addComponentListener(ComponentListener listener) {
		componentListeners.add(listener);
	}

	public synchronized void removeComponentListener(ComponentListener listener) {
		componentListeners.remove(listener);
	}

	public synchronized void addInterfaceListener(InterfaceListener listener) {
		interfaceListeners.add(listener);
	}

	public synchronized void removeInterfaceListener(InterfaceListener listener) {
		interfaceListeners.remove(listener);
	}

	public synchronized String loadComponent(String jarLocation, IBinder binder) {
		if (!components.contains(jarLocation))
			throw new IllegalArgumentException("Unknown component: " + jarLocation);
		String cookie = "component-" + nextCookie++;
		loadedComponents.put(cookie, jarLocation);
		return cookie;
	}

	public void unloadComponent(String componentCookie) {
		String jarLocation;
		List<ComponentListener> listeners;
		synchronized (this) {
			jarLocation = loadedComponents.remove(componentCookie);
			listeners = new ArrayList<ComponentListener>(componentListeners);
		}
		if (jarLocation == null)
			return;
		for (ComponentListener listener : listeners)
			listener.onComponentEvent(new ComponentEvent(2, jarLocation));
	}

	public synchronized DtnInterface getInterface(String interfaceName,
			String filter, IBinder binder) {
		Filter ldapFilter;
		try {
			ldapFilter = (filter == null) ? null : FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		for (Registration registration : services) {
			if (registration.interfaceName.equals(interfaceName) &&
					(ldapFilter == null || ldapFilter.match(registration.properties)))
				return handOut(registration);
		}
		return null;
	}

	public synchronized DtnInterface getProvidedInterface(String componentCookie,
			String interfaceName, IBinder binder) {
		String jarLocation = loadedComponents.get(componentCookie);
		for (Registration registration : services) {
			if (registration.interfaceName.equals(interfaceName) &&
					registration.jarLocation.equals(jarLocation))
				return handOut(registration);
		}
		return null;
	}

	public synchronized void ungetInterface(String interfaceCookie) {
		handedOut.remove(interfaceCookie);
	}

	private DtnInterface handOut(Registration registration) {
		String cookie = "interface-" + nextCookie++;
		handedOut.put(cookie, registration);
		return new DtnInterface(cookie, registration.jarLocation,
				registration.configName(), registration.binder);
	}

	private void fireMiddlewareEvent(int eventType) {
		List<MiddlewareListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<MiddlewareListener>(middlewareListeners);
		}
		for (MiddlewareListener listener : listeners)
			listener.onMiddlewareEvent(new MiddlewareEvent(eventType));
	}

	/**
	 * A registered service.
	 */
	private class Registration implements ServiceRegistration {

		private final String interfaceName;
		private final IBinder binder;
		private final Dictionary properties;
		private final String jarLocation;

		Registration(String interfaceName, IBinder binder, Dictionary properties,
				String jarLocation) {
			this.interfaceName = interfaceName;
			this.binder = binder;
			this.properties = (properties == null) ? new Hashtable() : properties;
			this.jarLocation = jarLocation;
		}

		/** The configName property, or "" when there is none. */
		String configName() {
			Object configName = properties.get("configName");
			return (configName == null) ? "" : configName.toString();
		}

		void fire(int eventType) {
			List<InterfaceListener> listeners;
			synchronized (StandInMiddleware.this) {
				listeners = new ArrayList<InterfaceListener>(interfaceListeners);
			}
			for (InterfaceListener listener : listeners)
				listener.onInterfaceEvent(new InterfaceEvent(eventType,
						interfaceName, jarLocation, configName()));
		}

		/**
		 * This stub throws UnsupportedOperationException. In OSGi, getReference returns the
		 * ServiceReference of the registered service and throws IllegalStateException only after
		 * the service has been unregistered.
		 */
		public ServiceReference getReference() {
			throw new UnsupportedOperationException("No service references here");
		}

		/**
		 * This stub throws, so a registration keeps the properties it was made with. In OSGi,
		 * setProperties replaces the service's properties and tells service listeners of the
		 * change.
		 */
		public void setProperties(Dictionary properties) {
			throw new UnsupportedOperationException("Properties are fixed here");
		}

		/**
		 * In this stub a second call returns quietly, because services.remove finds nothing. In
		 * OSGi, unregistering a service that is already unregistered throws IllegalStateException.
		 */
		public void unregister() {
			synchronized (StandInMiddleware.this) {
				if (!services.remove(this))
					return;
			}
			fire(2);
		}
	}
}
