package nus.dtn.api.fwdlayer;

/**
 * Generic exception that is thrown for all exceptions in the forwarding layer
 */
public class ForwardingLayerException extends Exception {

	public ForwardingLayerException() {
	}

	public ForwardingLayerException(String description) {
		super(description);
	}
	
	/**
	 * Keeps the lower-layer failure as the cause so its stack trace survives.
	 */
	public ForwardingLayerException(String description, Throwable cause) {
		super(description, cause);
	}
}
