/* Stand-in for the DTN middleware's API (the host program is not part of this project). */
package nus.dtn.middleware.api;

import java.util.Dictionary;

/**
 * A component's configuration: the properties its services are registered with.
 */
public class ComponentConfiguration {

	private final Dictionary dictionary;

	public ComponentConfiguration(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}
}
