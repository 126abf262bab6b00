/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

/**
 * A change of a registered interface (1 registered, 2 unregistering), with
 * the interface's name and the component and configuration that provide it.
 */
public class InterfaceEvent {

	private final int eventType;
	private final String interfaceName;
	private final String componentName;
	private final String configName;

	public InterfaceEvent(int eventType, String interfaceName,
			String componentName, String configName) {
		this.eventType = eventType;
		this.interfaceName = interfaceName;
		this.componentName = componentName;
		this.configName = configName;
	}

	public int getEventType() {
		return eventType;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getConfigName() {
		return configName;
	}
}
