/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

/**
 * A change of a component's state (2 unloaded), with the component's name.
 */
public class ComponentEvent {

	private final int eventType;
	private final String componentName;

	public ComponentEvent(int eventType, String componentName) {
		this.eventType = eventType;
		this.componentName = componentName;
	}

	public int getEventType() {
		return eventType;
	}

	public String getComponentName() {
		return componentName;
	}
}
