/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

public interface ComponentListener {

	public void onComponentEvent(ComponentEvent event);
}
