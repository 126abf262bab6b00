/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

import android.os.IBinder;

/**
 * What a client of the middleware may ask of it: events, components and the
 * interfaces that components register.
 */
public interface DtnMiddlewareInterface {

	public void addMiddlewareListener(MiddlewareListener listener);

	public void removeMiddlewareListener(MiddlewareListener listener);

	public void addComponentListener(ComponentListener listener);

	public void removeComponentListener(ComponentListener listener);

	public void addInterfaceListener(InterfaceListener listener);

	public void removeInterfaceListener(InterfaceListener listener);

	/** Loads the component at the jar location; returns its cookie. */
	public String loadComponent(String jarLocation, IBinder binder);

	public void unloadComponent(String componentCookie);

	/** An interface of that name whose properties match the LDAP filter (null: any), or null. */
	public DtnInterface getInterface(String interfaceName, String filter,
			IBinder binder);

	/** An interface of that name provided by the loaded component, or null. */
	public DtnInterface getProvidedInterface(String componentCookie,
			String interfaceName, IBinder binder);

	public void ungetInterface(String interfaceCookie);
}
