/* Stand-in for a forwarding layer: it delivers on this phone only (no radios or peers here). */
package nus.dtn.standin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.api.fwdlayer.ForwardingLayerException;
import nus.dtn.api.fwdlayer.ForwardingLayerInterface;
import nus.dtn.api.fwdlayer.ForwardingLayerManager;
import nus.dtn.api.fwdlayer.MessageListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * A forwarding layer kept by ForwardingLayerManager that hands each message to
 * the listeners of its destination user in the sender's upper layer, or of
 * every user of that upper layer when the destination is its broadcast address.
 */
public class LoopbackForwardingLayer implements ForwardingLayerInterface {

	private final ForwardingLayerManager manager = new ForwardingLayerManager();

	public Descriptor getDescriptor(String upperLayerID, String userName)
			throws ForwardingLayerException {
		manager.addDescriptor(upperLayerID, userName);
		return manager.getDescriptor(upperLayerID, userName);
	}

	public void releaseDescriptor(Descriptor descriptor)
			throws ForwardingLayerException {
		upperLayerOf(descriptor);
		manager.removeDescriptor(descriptor);
	}

	public String getMyAddress(Descriptor descriptor)
			throws ForwardingLayerException {
		upperLayerOf(descriptor);
		return manager.getUserName(descriptor);
	}

	public void setBroadcastAddress(String upperLayerID, String broadcastAddress) {
		manager.setBroadcastAddress(upperLayerID, broadcastAddress);
	}

	public String getBroadcastAddress(String upperLayerID) {
		return manager.getBroadcastAddress(upperLayerID);
	}

	public void sendMessage(Descriptor descriptor, DtnMessage message,
			String destAddress, Map<String, String> otherParameters)
			throws ForwardingLayerException {
		String upperLayerID = upperLayerOf(descriptor);
		String sourceAddress = manager.getUserName(descriptor);
		List<String> users = destAddress.equals(manager.getBroadcastAddress(upperLayerID))
				? manager.getUserList(upperLayerID) : Collections.singletonList(destAddress);
		// A listener added on several users of the upper layer gets the message once
		Set<MessageListener> listeners = new LinkedHashSet<MessageListener>();
		for (String user : users)
			listeners.addAll(manager.getMessageListenerList(upperLayerID, user));
		for (MessageListener listener : listeners)
			listener.onMessageReceived(upperLayerID, sourceAddress, message);
	}

	public void addMessageListener(Descriptor descriptor, MessageListener listener)
			throws ForwardingLayerException {
		manager.addMessageListener(descriptor, listener);
	}

	public void removeMessageListener(Descriptor descriptor, MessageListener listener)
			throws ForwardingLayerException {
		manager.removeMessageListener(descriptor, listener);
	}

	private String upperLayerOf(Descriptor descriptor) throws ForwardingLayerException {
		String upperLayerID = manager.getUpperLayerID(descriptor);
		if (upperLayerID == null)
			throw new ForwardingLayerException("Descriptor does not exist");
		return upperLayerID;
	}
}
