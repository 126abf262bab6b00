/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

import android.os.IBinder;

/**
 * An interface instance handed out by the middleware: its cookie, the
 * component and configuration that provide it, and its binder.
 */
public class DtnInterface {

	private final String cookie;
	private final String componentName;
	private final String configName;
	private final IBinder binder;

	public DtnInterface(String cookie, String componentName, String configName,
			IBinder binder) {
		this.cookie = cookie;
		this.componentName = componentName;
		this.configName = configName;
		this.binder = binder;
	}

	public String getCookie() {
		return cookie;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getConfigName() {
		return configName;
	}

	public IBinder getBinder() {
		return binder;
	}
}
