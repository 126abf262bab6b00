/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

public interface MiddlewareListener {

	public void onMiddlewareEvent(MiddlewareEvent event);
}
