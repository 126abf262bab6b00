package nus.dtn.api.fwdlayer;

import java.util.Map;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * This class is a wrapper for all the functions that an
 * upper layer needs to call to get access to lower layer
 * functionality.
 */
public interface ForwardingLayerInterface {

	/**
	 * Get a descriptor, that uniquely identifies the
	 * combination of the given upper layer and user
	 * name/address. This descriptor can then be
	 * used in the following calls. If the descriptor
	 * already exists, a duplicate is not created.
	 * This descriptor has to later be released with a 
	 * call to release descriptor.
	 * @param upperLayerID The unique ID of the upper layer
	 * @param userName The upper layer's user name or address
	 * @return The descriptor
	 * @throws ForwardingLayerException If the descriptor is
	 * illegal in some way or some other error occurs in
	 * the lower layers
	 */
	public Descriptor getDescriptor(String upperLayerID, 
			String userName) 
		throws ForwardingLayerException;
	
	/**
	 * Release a descriptor. Any listeners and any existing
	 * declarations are removed.
	 * @param descriptor The descriptor associated with
	 * the upper layer
	 * @throws ForwardingLayerException If the descriptor
	 * is illegal in some way or some other error occurs
	 * in the lower layers
	 */
	public void releaseDescriptor(Descriptor descriptor) 
	throws ForwardingLayerException;
	
	/**
	 * Get the user name or address for the given descriptor
	 * @param descriptor The descriptor associated with
	 * the upper layer
	 * @return The user name or address for this descriptor
	 * @throws ForwardingLayerException If the descriptor
	 * is illegal in some way or there is some error in
	 * the lower layers
	 */
	public String getMyAddress(Descriptor descriptor) 
		throws ForwardingLayerException;
	
	/**
	 * Used to set a broadcast address for the given upper layer.
	 * Any message sent to this address will arrive at all phones
	 * (that have the upper layer) in a broadcast manner.
	 * <P>This call will be used by the upper layer when sending
	 * out meta-information about what is going on at the phone.
	 * Only one string is sent; the lower layer treats this as a 
	 * plain string and the broadcast address can be any string.
	 * If the broadcast address is set to null, the current
	 * broadcast address is removed.
	 * @param upperLayerID The unique ID of the upper layer
	 * @param broadcastAddress  The address to be broadcasted
	 * to for meta-address communication (eg a group ID).
	 * @throws ForwardingLayerException If there is some error in
	 * the lower layers
	 */
	public void setBroadcastAddress(String upperLayerID, String 
			broadcastAddress) throws ForwardingLayerException;
	
	/**
	 * Used to get the broadcast address for the given upper
	 * layer. Even if a broadcast address has not been set
	 * this call should return a valid broadcast address.
	 * @param upperLayerID The unique ID of the upper layer
	 * @return The broadcast address for the given upper layer
	 * @throws ForwardingLayerException If there is some error in
	 * the lower layers
	 */
	public String getBroadcastAddress(String upperLayerID) 
		throws ForwardingLayerException;
	
	/**
	 * Sends the given message, that originated from the upper 
	 * layer indicated by the descriptor. Additional parameters
	 * can be passed in the parameters map if the upper layer
	 * wants to.
	 * 
	 * @param descriptor The descriptor obtained from a call to 
	 * getDescriptor
	 * @param message The message to be sent out
	 * @param destAddress The destination of the message
	 * @param otherParameters Optional parameters or null
	 * @throws ForwardingLayerException If the descriptor is
	 * illegal in some way or some other error occurs in
	 * the lower layers
	 */
	public void sendMessage(Descriptor descriptor,
			DtnMessage message, String destAddress,
			Map<String,String> otherParameters)
	throws ForwardingLayerException;
	
	/**
	 * Add a message listener to the descriptor. The 
	 * message listener will be called each
	 * time a new message is received at the phone. The
	 * message may be intended for the destination user or
	 * may be meta-information from the upper layer, supplied
	 * in a group broadcast fashion. If the listener is
	 * already present for this descriptor's upper layer, 
	 * then the call is ignored.
	 * @param descriptor The descriptor associated with
	 * the upper layer to be listened to
	 * @param listener The listener to be called
	 * @throws ForwardingLayerException If the descriptor
	 * is illegal 
	 */
	public void addMessageListener(Descriptor descriptor,
			MessageListener listener)
	throws ForwardingLayerException;
	
	/**
	 * Remove the given listener for this given descriptor.
	 * If the listener is not present, the call is ignored.
	 * @param descriptor The descriptor associated with the upper layer
	 * @param listener The listener to be removed
	 * @throws ForwardingLayerException If the descriptor
	 * is illegal 
	 */
	public void removeMessageListener(Descriptor descriptor,
			MessageListener listener)
	throws ForwardingLayerException;
}
