package nus.dtn.api.fwdlayer;

import android.os.Bundle;
import nus.dtn.api.fwdlayer.MessageAidlListener;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Binder interface of a forwarding-layer component. Every call reports its
 * outcome in status: 0 done, 1 bad argument or forwarding-layer error,
 * -1 any other exception.
 */
interface ForwardingLayerAidlInterface {

	Descriptor getDescriptor(String upperLayerID, String myAddress,
			IBinder yourBinder, out ErrorCode status);

	void releaseDescriptor(in Descriptor descriptor, out ErrorCode status);

	String getMyAddress(in Descriptor descriptor, out ErrorCode status);

	void setBroadcastAddress(String upperLayerID, String broadcastAddress,
			IBinder yourBinder, out ErrorCode status);

	String getBroadcastAddress(String upperLayerID, out ErrorCode status);

	void sendMessage(in Descriptor descriptor, in DtnMessage message,
			String destination, in Bundle parameters, out ErrorCode status);

	void addMessageListener(in Descriptor descriptor,
			MessageAidlListener listener, out ErrorCode status);

	void removeMessageListener(in Descriptor descriptor,
			MessageAidlListener listener, out ErrorCode status);
}
