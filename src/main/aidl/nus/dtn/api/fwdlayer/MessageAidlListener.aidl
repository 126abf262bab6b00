package nus.dtn.api.fwdlayer;

import nus.dtn.util.DtnMessage;

/**
 * Binder callback for a message received by the forwarding layer.
 */
interface MessageAidlListener {

	void onMessageReceived(String source, String destination,
			in DtnMessage message);
}
