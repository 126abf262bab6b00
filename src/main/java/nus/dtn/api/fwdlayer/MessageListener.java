package nus.dtn.api.fwdlayer;

import nus.dtn.util.DtnMessage;

/**
 * Interface to listen to any message that is received at any endpoint at
 * this phone
 */
public interface MessageListener {
	/**
	 * Called for each received message with its upper layer and sender.
	 */
	public void onMessageReceived(String upperLayerId,
			String sourceAddress, DtnMessage message);
}
