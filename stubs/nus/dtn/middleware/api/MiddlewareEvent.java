/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

/**
 * A change of the middleware's state (1 started, 2 stopping, 3 failed).
 */
public class MiddlewareEvent {

	private final int eventType;

	public MiddlewareEvent(int eventType) {
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
