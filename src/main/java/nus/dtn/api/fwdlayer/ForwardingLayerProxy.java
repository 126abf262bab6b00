package nus.dtn.api.fwdlayer;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.ComponentListener;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareInterface;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.middleware.api.InterfaceEvent;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * This class implements the API interface to a forwarding layer component. It
 * is transparent to the actual component running inside the middleware, and can
 * be accessed in a location-transparent manner. The user simply instantiates
 * this class for a component that provides the API, and invokes the methods.
 * Location, binding, etc., issues are handled internally by this class.
 * 
 */
public class ForwardingLayerProxy implements ForwardingLayerInterface {

	/**
	 * Initialises this proxy to obtain a forwarding layer component instance.
	 * The component instance can be obtained dynamically or statically. This
	 * component does not need to provide any local API. If no suitable forwarding
	 * layer component is currently available, it will be returned at a later
	 * time. If a component is already available, it will be returned immediately.
	 * 
	 * @param middleware Interface to the middleware
	 * @throws ForwardingLayerException if unable to initialise the proxy
	 */
	public ForwardingLayerProxy(DtnMiddlewareInterface middleware) throws
			ForwardingLayerException {

		// Check input
		if (middleware == null) {
			// Rejected before the lock, so a null middleware never reaches initProxy and no
			// listeners are registered.
			throw new NullPointerException("Middleware instance cannot be null");
		}

		// Held for all of initialisation, so the looper thread and any posted event, which lock
		// this proxy, wait until construction has finished.
		synchronized (this) {
			try {
				// Initialise proxy
				initProxy(middleware);
			} catch (Exception e) {
				// Every failure from initProxy, checked or not, reaches the caller as a
				// ForwardingLayerException with the cause chained.
				throw new ForwardingLayerException(
						"Unable to initialise Forwarding Layer Proxy", e);
			}
		}
	}

	/**
	 * Initialises this proxy to obtain a forwarding layer component instance from
	 * the given jar. The given jar must be dynamically loadable. This component
	 * does not need to provide any local API. This class will ensure that the
	 * jar is loaded, and return the corresponding interface.
	 * 
	 * @param middleware Interface to the middleware
	 * @param jarLocation Location of the jar that implements this component
	 * @throws ForwardingLayerException if unable to initialise the proxy
	 */
	public ForwardingLayerProxy(DtnMiddlewareInterface middleware,
			String jarLocation) throws ForwardingLayerException {

		// Check input
		if (middleware == null) {
			throw new NullPointerException("Middleware instance cannot be null");
		}
		if (jarLocation == null) {
			throw new NullPointerException("Jar location cannot be null");
		}

		synchronized (this) {
			try {
				// Initialise proxy
				componentJar = jarLocation;
				initProxy(middleware);
			} catch (Exception e) {
				throw new ForwardingLayerException(
						"Unable to initialise Forwarding Layer Proxy", e);
			}
		}
	}

	/**
	 * Initialises this proxy to obtain a forwarding layer component instance which
	 * matches the given configuration and filter. This component does not need to
	 * provide any local API. If no suitable forwarding layer component is currently
	 * available, it will be returned at a later time. If a component is already
	 * available, it will be returned immediately.
	 * 
	 * @param middleware Interface to the middleware
	 * @param configName Requested executor specific configuration
	 * @param filter Filter to apply to the service properties during matching
	 * @throws ForwardingLayerException if unable to initialise the proxy
	 */
	public ForwardingLayerProxy(DtnMiddlewareInterface middleware,
			String configName, String filter) throws ForwardingLayerException {

		// Check input
		if (middleware == null) {
			throw new NullPointerException("Middleware instance cannot be null");
		}
		if (configName == null) {
			throw new NullPointerException("Config name cannot be null");
		}

		synchronized (this) {
			try {
				// Initialise proxy
				this.configName = configName;
				this.filter = filter;
				initProxy(middleware);
			} catch (Exception e) {
				throw new ForwardingLayerException(
						"Unable to initialise Forwarding Layer Proxy", e);
			}
		}
	}

	/**
	 * Initialises this proxy. Sets up member data to an initial state. Registers
	 * appropriate listeners with the given middleware. Then attempts to load the
	 * user-requested component.
	 * 
	 * @param middleware Interface to the middleware
	 * @throws Exception if unable to initialise the proxy
	 */
	private void initProxy(DtnMiddlewareInterface middleware) throws Exception {

		// Initialise member data
		this.middleware = middleware;
		// This token identifies the proxy in middleware and component calls; getDescriptor,
		// setBroadcastAddress and loadComponent all pass it.
		binder = new Binder();
		componentCookie = null;
		interfaceName = ForwardingLayerAidlInterface.class.getName();
		interfaceCookie = null;
		aidlInterface = null;
		usedJar = null;
		usedConfig = null;
		// Fake descriptors start at -1 and count down, so each one differs from the others for the
		// life of this proxy.
		cookieGenerator = new CookieGenerator();
		endpointToDescriptorMap = new HashMap<User, Descriptor>();
		descriptorToEndpointMap = new HashMap<Descriptor, User>();
		upperLayerToBroadcastMap = new HashMap<String, String>();
		endpointToMessageListenerMap = new HashMap<User, List<MessageListener>>();
		messageListenerMap = new HashMap<MessageListener, MessageAidlListenerImpl>();
		middlewareListener = new MiddlewareEventListener();
		componentListener = new ComponentEventListener();
		interfaceListener = new InterfaceEventListener();

		// Register listeners with middleware
		try {
			// If any of the three registrations throws, all three are removed, including ones that
			// were never added, and the exception is rethrown for the constructor to wrap.
			middleware.addMiddlewareListener(middlewareListener);
			middleware.addComponentListener(componentListener);
			middleware.addInterfaceListener(interfaceListener);
		} catch (Exception e) {
			try {middleware.removeMiddlewareListener(middlewareListener);}
			catch (Exception e2) {}
			try {middleware.removeComponentListener(componentListener);}
			catch (Exception e2) {}
			try {middleware.removeInterfaceListener(interfaceListener);}
			catch (Exception e2) {}
			throw e;
		}

		// Start the listener looper thread
		Thread looperThread = new LooperThread();
		// Started after the listeners are registered, so a callback can arrive before eventHandler
		// exists; the listeners poll for it.
		looperThread.start();

		// Load the jar, if given
		loadJar();

		Log.d("DtnMiddleware", "FwdLayerProxy.initProxy(): Initialised proxy " +
				"successfully");
	}

	/**
	 * Discards this proxy. Deregisters the proxy from the middleware. Discards
	 * any derived quantity, such as the component instance.
	 */
	public void discard() {
		// Idempotent: middleware is nulled in the finally block below, so a second call, including
		// one from finalize, returns at once.
		synchronized (this) {
			if (middleware == null) {
				// We have already been discarded
				return;
			}

			try {
				Log.d("DtnMiddleware", "FwdLayerProxy.discard(): Discarding " +
						"proxy...");

				// Deregister listeners from middleware
				try {middleware.removeMiddlewareListener(middlewareListener);}
				catch (Exception e) {}
				// Listeners are removed first, so no new events are posted while the remaining
				// state is being torn down.
				try {middleware.removeComponentListener(componentListener);}
				catch (Exception e) {}
				try {middleware.removeInterfaceListener(interfaceListener);}
				catch (Exception e) {}

				// Terminate the looper
				if (eventHandler != null) {
					// When discard runs on the looper thread itself, from a STOPPING event,
					// quitting lets the current runnable finish and drops anything still queued.
					eventHandler.getLooper().quit();
				}

				// Unget any component instance that we may have
				ungetApi();

				// Unload jar
				unloadJar();

				Log.d("DtnMiddleware", "FwdLayerProxy.discard(): Discarded " +
						"proxy successfully");
			} catch (Exception e) {
				// This could happen if the proxy gets into an inconsistent state
				Log.e("DtnMiddleware", "discard(): Exception while discarding " +
						"proxy", e);
			} finally {
				// Ensure that we null all our references
				// Member data
				middleware = null;
				// Nulled even if teardown threw. Afterwards every public method fails its
				// middleware check and every posted event returns early.
				binder = null;
				componentJar = null;
				configName = null;
				filter = null;
				componentCookie = null;
				interfaceName = null;
				interfaceCookie = null;
				aidlInterface = null;
				usedJar = null;
				usedConfig = null;
				cookieGenerator = null;
				endpointToDescriptorMap = null;
				descriptorToEndpointMap = null;
				upperLayerToBroadcastMap = null;
				endpointToMessageListenerMap = null;
				messageListenerMap = null;
				middlewareListener = null;
				componentListener = null;
				interfaceListener = null;
				eventHandler = null;
			}
		}
	}

	/**
	 * Requests a descriptor for a mobile user.
	 * 
	 * @param upperLayerID Identity of the upper layer to use
	 * @param myAddress Address of the mobile user within the upper layer
	 * @return Descriptor for the mobile user
	 * @throws ForwardingLayerException on some error
	 */
	public Descriptor getDescriptor(String upperLayerID, String myAddress) throws
			ForwardingLayerException {

		// Check input
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}
		if (myAddress == null) {
			throw new NullPointerException("Mobile user's address cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.getDescriptor(): Obtaining proxy " +
				"lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.getDescriptor(): Obtained proxy " +
					"lock");

			// Try to obtain a component instance
			getApi();
			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				Descriptor descriptor = null;
				try {
					descriptor = aidlInterface.getDescriptor(upperLayerID,
							myAddress, binder, status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"getting descriptor", e);
				}
				// A remote failure is reported through status rather than an exception. The cache
				// is changed only after both checks pass.
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				// Cache the effect of this for faking
				User endpoint = new User(upperLayerID, myAddress);
				// Cached so that a component bound later can be given the same users again by
				// initApi. Unlike the cached path, a repeated pair is not rejected here. When the
				// component gives back the same descriptor, the records and the caller's object
				// stay. Another descriptor replaces the old one, whose mapping and listener counts
				// go, so that releasing the old one leaves the new records alone.
				Descriptor oldDescriptor = endpointToDescriptorMap.get(endpoint);
				if (oldDescriptor != null) {
					if (oldDescriptor.equals(descriptor)) {
						return oldDescriptor;
					}
					descriptorToEndpointMap.remove(oldDescriptor);
					for (MessageListener listener : endpointToMessageListenerMap.get(endpoint)) {
						if (messageListenerMap.get(listener).decreaseCount() == 0) {
							messageListenerMap.remove(listener);
						}
					}
				}
				endpointToDescriptorMap.put(endpoint, descriptor);
				descriptorToEndpointMap.put(descriptor, endpoint);
				endpointToMessageListenerMap.put(endpoint, new LinkedList<MessageListener>());

				Log.d("DtnMiddleware", "FwdLayerProxy.getDescriptor(): Obtained " +
						"descriptor");
				return descriptor;
			} else {
				// We do not have a component to interact with. So, fake the
				// invocation to the extent possible
				User endpoint = new User(upperLayerID, myAddress);
				// Without a component, each (upper layer, address) pair may hold only one
				// descriptor.
				if (endpointToDescriptorMap.containsKey(endpoint)) {
					throw new ForwardingLayerException("(Upper layer ID, user " +
							"name) already added previously");
				}
				// The descriptor gets a local negative code. When a component is bound, initApi
				// rewrites it in place with the component's code.
				Descriptor descriptor = new Descriptor(cookieGenerator.getCookie());
				endpointToDescriptorMap.put(endpoint, descriptor);
				descriptorToEndpointMap.put(descriptor, endpoint);
				endpointToMessageListenerMap.put(endpoint, new LinkedList<MessageListener>());

				Log.d("DtnMiddleware", "FwdLayerProxy.getDescriptor(): Created " +
						"fake descriptor");
				return descriptor;
			}
		}
	}

	/**
	 * Releases the given descriptor, no longer allowing the mobile user to
	 * interact with the forwarding layer.
	 * 
	 * @param descriptor Descriptor to release
	 * @throws ForwardingLayerException on some error
	 */
	public void releaseDescriptor(Descriptor descriptor) throws
			ForwardingLayerException {

		// Check input
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.releaseDescriptor(): Obtaining " +
				"proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.releaseDescriptor(): Obtained " +
					"proxy lock");

			// Try to obtain a component instance
			getApi();

			// Remove the descriptor from our cache
			User endpoint = descriptorToEndpointMap.remove(descriptor);
			if (endpoint != null) {
		        // Remove the record of this descriptor
		        endpointToDescriptorMap.remove(endpoint);

		        // Drop this endpoint's listeners, forgetting AIDL listeners that
		        // are no longer in use
		        List<MessageListener> listenerList =
		        		endpointToMessageListenerMap.remove(endpoint);
		        // Never null: getDescriptor gives every endpoint a list. Each listener on it has
		        // an entry in messageListenerMap because both are recorded together.
		        for (MessageListener listener : listenerList) {
			        MessageAidlListenerImpl aidlListener =
			        		messageListenerMap.get(listener);
		        	// The count is the number of descriptors this listener is registered on. The
		        	// shared AIDL stub is forgotten only when none remain.
		        	if (aidlListener.decreaseCount() == 0) {
			        	// There are no more uses of this aidl listener
			        	messageListenerMap.remove(listener);
		        	}
		        }
			}

			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.releaseDescriptor(descriptor, status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"releasing descriptor", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}
			}

			Log.d("DtnMiddleware", "FwdLayerProxy.releaseDescriptor(): Released " +
					"descriptor");
		}
	}

	/**
	 * Returns the address of the mobile user associated with the descriptor.
	 * 
	 * @param descriptor Descriptor of the user
	 * @return Address of the mobile user
	 * @throws ForwardingLayerException on some error
	 */
	public String getMyAddress(Descriptor descriptor) throws
			ForwardingLayerException {

		// Check input
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.getMyAddress(): Obtaining proxy " +
				"lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.getMyAddress(): Obtained proxy " +
					"lock");

			// Try to obtain a component instance
			getApi();
			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				String myAddress = null;
				try {
					myAddress = aidlInterface.getMyAddress(descriptor, status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"getting mobile user's address", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				Log.d("DtnMiddleware", "FwdLayerProxy.getMyAddress(): Got address");
				return myAddress;
			} else {
				// We do not have a component to interact with. So, return the
				// cached value

				// Check if the descriptor exists
				User endpoint = descriptorToEndpointMap.get(descriptor);
				if (endpoint == null) {
					throw new ForwardingLayerException("Descriptor does not exist");
				}
				String myAddress = endpoint.getUserName();

				Log.d("DtnMiddleware", "FwdLayerProxy.getMyAddress(): Got cached " +
						"address");
				return myAddress;
			}
		}
	}

	/**
	 * Sets the broadcast address for the given upper layer, if that layer
	 * supports such functionality.
	 * 
	 * @param upperLayerID Identity of the upper layer to use
	 * @param broadcastAddress Broadcast address to use
	 * @throws ForwardingLayerException on some error
	 */
	public void setBroadcastAddress(String upperLayerID,
			String broadcastAddress) throws ForwardingLayerException {

		// Check input
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.setBroadcastAddress(): " +
				"Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.setBroadcastAddress(): " +
					"Obtained proxy lock");

			// Try to obtain a component instance
			getApi();

			// Remove the broadcast address, in all cases
			if (broadcastAddress == null) {
				upperLayerToBroadcastMap.remove(upperLayerID);
			}

			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.setBroadcastAddress(upperLayerID,
							broadcastAddress, binder, status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"setting broadcast address", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				// Save the broadcast address if not null
				if (broadcastAddress != null) {
					upperLayerToBroadcastMap.put(upperLayerID, broadcastAddress);
				}

				Log.d("DtnMiddleware", "FwdLayerProxy.setBroadcastAddress(): " +
						"Set broadcast address");
			} else {
				// We do not have a component to interact with

				// Save the broadcast address if not null
				if (broadcastAddress != null) {
					upperLayerToBroadcastMap.put(upperLayerID, broadcastAddress);
				}

				Log.d("DtnMiddleware", "FwdLayerProxy.setBroadcastAddress(): " +
						"Cached broadcast address");
			}
		}
	}

	/**
	 * Obtains the broadcast address for the given upper layer, if that layer
	 * supports such functionality. If the upper layer does not support broadcast,
	 * it may simply return null.
	 * 
	 * @param upperLayerID Identity of the upper layer to use
	 * @return the broadcast address to use
	 * @throws ForwardingLayerException on some error
	 */
	public String getBroadcastAddress(String upperLayerID) throws
			ForwardingLayerException {

		// Check input
		if (upperLayerID == null) {
			throw new NullPointerException("Upper layer ID cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.getBroadcastAddress(): " +
				"Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.getBroadcastAddress(): " +
					"Obtained proxy lock");

			// Try to obtain a component instance
			getApi();
			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				String broadcastAddress = null;
				try {
					broadcastAddress = aidlInterface.getBroadcastAddress(upperLayerID,
							status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"getting broadcast address", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				Log.d("DtnMiddleware", "FwdLayerProxy.getBroadcastAddress(): " +
						"Got broadcast address");
				return broadcastAddress;
			} else {
				// We do not have a component to interact with. So, return the
				// cached value

				String broadcastAddress = upperLayerToBroadcastMap.get(upperLayerID);

				Log.d("DtnMiddleware", "FwdLayerProxy.getBroadcastAddress(): " +
						"Got cached broadcast address");
				return broadcastAddress;
			}
		}
	}

	/**
	 * Sends a message to the given destination in the forwarding layer. This is a
	 * delay tolerant message, it should be forwarded to the destination whenever
	 * the destination is reachable from this node.
	 * 
	 * @param descriptor Descriptor of the sender
	 * @param message Message to send
	 * @param destination Destination to send the message to
	 * @param parameters Actual parameters to plug into template query
	 * @throws ForwardingLayerException on some error
	 */
	public void sendMessage(Descriptor descriptor, DtnMessage message,
			String destination, Map<String, String> parameters) throws
			ForwardingLayerException {

		// Check input
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (message == null) {
			throw new NullPointerException("Message cannot be null");
		}
		if (destination == null) {
			throw new NullPointerException("Destination cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.sendMessage(): Obtaining " +
				"proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.sendMessage(): Obtained " +
					"proxy lock");

			// Try to obtain a component instance
			getApi();
			// Sending cannot be faked or deferred. Unlike the other calls, it fails when no
			// component is bound.
			if (aidlInterface == null) {
				// No component to interact with. So, return an error
				Log.d("DtnMiddleware", "FwdLayerProxy.sendMessage(): Cannot " +
						"send message, no component available");
				throw new ForwardingLayerException("Forwarding Layer Component " +
						"not available");
			}

			// Convert the parameters to a bundle
			Bundle parametersBundle = null;
			// A null map is sent as a null Bundle, not as an empty one.
			if (parameters != null) {
				parametersBundle = new Bundle();
				convertMapToBundle(parameters, parametersBundle);
			}

			// Invoke the API method
			ErrorCode status = new ErrorCode();
			try {
				aidlInterface.sendMessage(descriptor, message, destination,
						parametersBundle, status);
			} catch (DeadObjectException e) {
				// Component has died unexpectedly
				throw new ForwardingLayerException("Fwding layer component " +
						"has stopped unexpectedly", e);
			} catch (RemoteException e) {
				// Perhaps too much data to transfer
				throw new ForwardingLayerException("Perhaps size of " +
						"args/return value > 1 MB max", e);
			} catch (Exception e) {
				// Unknown error, simply chain
				throw new ForwardingLayerException("Unknown problem while " +
						"sending message", e);
			}
			if (status.errorCode() != 0) {
				throw new ForwardingLayerException(status.errorCode() + ": " +
						status.errorString());
			}

			Log.d("DtnMiddleware", "FwdLayerProxy.sendMessage(): Sent message " +
					"successfully");
		}
	}

	/**
	 * Adds a listener to process received messages.
	 * 
	 * @param descriptor Descriptor of the receiver
	 * @param messageListener Listener to add
	 * @throws ForwardingLayerException on some error
	 */
	public void addMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException {

		// Check input
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (messageListener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.addMessageListener(): " +
				"Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.addMessageListener(): " +
					"Obtained proxy lock");

			// Try to obtain a component instance
			getApi();
			if (aidlInterface != null) {
				// We have a component to interact with

				// Get information about what we know of the descriptor
		        User endpoint = descriptorToEndpointMap.get(descriptor);
				if (endpoint == null) {
					// Descriptor that we know of does not exist
					throw new ForwardingLayerException("Descriptor does not exist");
				}
		        List<MessageListener> listenerList =
		        		endpointToMessageListenerMap.get(endpoint);
		        // Adding the same listener to the same descriptor twice is a no-op, so the usage
		        // count rises once per descriptor.
		        if (listenerList.contains(messageListener)) {
		        	// We already know about this listener
		        	return;
		        }

		        // Get an AIDL instance for the listener
		        MessageAidlListenerImpl aidlListener =
		        		messageListenerMap.get(messageListener);
		        // One AIDL stub is shared by every descriptor the same MessageListener is added
		        // to.
		        if (aidlListener == null) {
			        aidlListener = new MessageAidlListenerImpl(messageListener);
		        }

				// Invoke the API method
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.addMessageListener(descriptor, aidlListener,
							status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"registering message listener", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				// Record the registration
				listenerList.add(messageListener);
				aidlListener.increaseCount();
				messageListenerMap.put(messageListener, aidlListener);

				Log.d("DtnMiddleware", "FwdLayerProxy.addMessageListener(): " +
						"Set message listener");
			} else {
				// We do not have a component to interact with

				// Get information about what we know of the descriptor
		        User endpoint = descriptorToEndpointMap.get(descriptor);
				if (endpoint == null) {
					// Descriptor that we know of does not exist
					throw new ForwardingLayerException("Descriptor does not exist");
				}
		        List<MessageListener> listenerList =
		        		endpointToMessageListenerMap.get(endpoint);
		        if (listenerList.contains(messageListener)) {
		        	// We already know about this listener
		        	return;
		        }

				// Record the registration
		        MessageAidlListenerImpl aidlListener =
		        		messageListenerMap.get(messageListener);
		        if (aidlListener == null) {
			        aidlListener = new MessageAidlListenerImpl(messageListener);
		        }
				// The cached path records the registration so that initApi can register it on a
				// component bound later.
				listenerList.add(messageListener);
				aidlListener.increaseCount();
				messageListenerMap.put(messageListener, aidlListener);

				Log.d("DtnMiddleware", "FwdLayerProxy.addMessageListener(): " +
						"Cached message listener");
			}
		}
	}

	/**
	 * Removes a listener from the list of registered listeners.
	 * 
	 * @param descriptor Descriptor of the receiver
	 * @param messageListener Listener to remove
	 * @throws ForwardingLayerException on some error
	 */
	public void removeMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException {

		// Check input
		if (descriptor == null) {
			throw new NullPointerException("Descriptor cannot be null");
		}
		if (messageListener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.removeMessageListener(): " +
				"Obtaining proxy lock...");
		synchronized (this) {
			if (middleware == null) {
				throw new ForwardingLayerException("Proxy has been discarded, " +
						"or middleware has been stopped");
			}
			Log.d("DtnMiddleware", "FwdLayerProxy.removeMessageListener(): " +
					"Obtained proxy lock");

			// Try to obtain a component instance
			getApi();

			// Get information about what we know of the descriptor
	        User endpoint = descriptorToEndpointMap.get(descriptor);
			if (endpoint == null) {
				// Descriptor that we know of does not exist
				throw new ForwardingLayerException("Descriptor does not exist");
			}
	        List<MessageListener> listenerList =
	        		endpointToMessageListenerMap.get(endpoint);
	        // Removing a listener that is not registered on this descriptor is a no-op and never
	        // reaches the component.
	        if (!listenerList.contains(messageListener)) {
	        	// We do not know about this listener
	        	return;
	        }

	        // Get an AIDL instance for the listener
	        MessageAidlListenerImpl aidlListener =
	        		messageListenerMap.get(messageListener);

			// De-register listener
	        listenerList.remove(messageListener);
	        if (aidlListener.decreaseCount() == 0) {
	        	// There are no more uses of this aidl listener
	        	messageListenerMap.remove(messageListener);
	        }

			if (aidlInterface != null) {
				// We have a component to interact with

				// Invoke the API
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.removeMessageListener(descriptor, aidlListener,
							status);
				} catch (DeadObjectException e) {
					// Component has died unexpectedly
					throw new ForwardingLayerException("Fwding layer component " +
							"has stopped unexpectedly", e);
				} catch (RemoteException e) {
					// Perhaps too much data to transfer
					throw new ForwardingLayerException("Perhaps size of " +
							"args/return value > 1 MB max", e);
				} catch (Exception e) {
					// Unknown error, simply chain
					throw new ForwardingLayerException("Unknown problem while " +
							"de-registering message listener", e);
				}
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}
			}

			Log.d("DtnMiddleware", "FwdLayerProxy.removeMessageListener(): " +
					"Removed listener");
		}
	}

////////////////////// Helper classes ///////////////////////////////////////////

	/**
	 * This is a helper class for this class. It represents a user
	 * who is being routed by this forwarding layer.
	 * 
	 */
	private class User {

		/**
		 * Initialises this object for the given upper layer id and user name
		 * combination.
		 * 
		 * @param upperLayerID Identity of the upper layer to use
		 * @param userName Name of the user
		 */
		public User(String upperLayerID, String userName) {
			// Both fields are non-null whenever a User is created here, since getDescriptor
			// rejects null arguments; hashCode and equals rely on this.
			this.upperLayerID = upperLayerID;
			this.userName = userName;
		}

		/**
		 * Returns the user's upper layer id.
		 * 
		 * @return the upper layer id
		 */
		public String getUpperLayerID() {
			return upperLayerID;
		}

		/**
		 * Returns the user's name.
		 * 
		 * @return the user name
		 */
		public String getUserName() {
			return userName;
		}

		@Override
		public int hashCode() {
			// XOR of the two hashes. Swapped values give the same hash, but equals still tells
			// them apart.
			return upperLayerID.hashCode() ^ userName.hashCode();
		}

		@Override
		public boolean equals(Object otherObject) {
			if (this == otherObject) {
				// Matching references - definitely equal
				return true;
			}
			if (otherObject == null) {
				// No other instance, cannot be equal
				return false;
			}
			// An exact class match is required, so no subclass instance ever equals a User.
			if (!getClass().equals(otherObject.getClass())) {
				// Of different class, cannot be equal
				return false;
			}
			// The other object is of our class
			User other = (User) otherObject;

			// Check based on our names
			return (userName.equals(other.userName) &&
					upperLayerID.equals(other.upperLayerID));
		}

		/**
		 * Fields
		 */
		private String upperLayerID;			// Identity of the upper layer
		private String userName;				// Name of the user

	}

	/**
	 * A helper class to give out unique cookie (consistent with typical descriptor
	 * codes) for the middleware and for local descriptors.
	 * 
	 */
	private class CookieGenerator {

		/**
		 * Initialises this object to the default initial state.
		 */
		public CookieGenerator() {
			// Each call returns the current value and then decrements it: -1, -2, -3 and so on.
			nextCookie = -1;
		}

		/**
		 * Returns the next cookie.
		 * 
		 * @return the next cookie
		 */
		public synchronized int getCookie() {
			int cookie = nextCookie;
			--nextCookie;
			return cookie;
		}

		/**
		 * Fields
		 */
		private int nextCookie;					// The next cookie to give out

	}

	/**
	 * This is a helper class for this class. It implements the AIDL interface for
	 * a user-defined message listener for this class. Note that there is only one
	 * message listener possible from the user's perspective, but the actual AIDL
	 * listener used here (registered with the remote component) may be one of
	 * several.
	 * 
	 */
	private class MessageAidlListenerImpl extends MessageAidlListener.Stub {

		/**
		 * Instruct the member data to be in a particular initial state.
		 * 
		 * @param listener Content specific listener provided by the user
		 */
		public MessageAidlListenerImpl(MessageListener listener) {

			this.listener = listener;
			count = 0;
		}

		/**
		 * Increases the usage count of this object.
		 * 
		 * @return the current usage count
		 */
		public int increaseCount() {

			return ++count;
		}

		/**
		 * Decreases the usage count of this object.
		 * 
		 * @return the current usage count
		 */
		public int decreaseCount() {

			// The count never drops below zero, so an extra decrease cannot make a later increase
			// return zero.
			if (count == 0) {
				return 0;
			}
			return --count;
		}

		/**
		 * This method is invoked when a message is received. The message is sent from
		 * the given source to the given destination. Actual parameters inside the
		 * message is identified based on the destination.
		 * 
		 * @param source Source of the message
		 * @param destination Destination of the message
		 * @param message Message that is received
		 */
		public void onMessageReceived(String source, String destination,
				DtnMessage message) {

			try {
				Log.d("DtnMiddleware", "FwdLayerProxy.onMessageReceived(): " +
						"Posting received message event");

				// Wait for the looper thread to start executing
				int waitTime = 0;
				// Callbacks can arrive before the looper thread has created its handler. The loop
				// polls every 50 ms and gives up after 41 sleeps, when waitTime reaches 2050 and
				// exceeds 2000. The message is then logged and dropped.
				while (eventHandler == null) {
					// Wait for the looper thread to start executing
					Thread.sleep(50);
					waitTime = waitTime + 50;
					if (waitTime > 2000) {
						throw new Exception("onMessageReceived(): Looper thread " +
								"not executing?");
					}
				}

				// Post the event to the looper thread for processing
				eventHandler.post(new MessageEventThread(source, destination,
						message));

				Log.d("DtnMiddleware", "FwdLayerProxy.onMessageReceived(): " +
						"Posted received message event");
			} catch (Exception e) {
				// This can throw an exception if the runnable is executed later
				// because of some error in the system, and then we get de-activated
				// before the postMessage request is processed
				Log.e("DtnMiddleware", "onMessageReceived(): Unable to process " +
						"event", e);
			}
		}

////////////////////// Helper class /////////////////////////////////////////////

		/**
		 * This is another helper class for this class. It supports invoking the
		 * message listener from this component as a separately executing thread, for
		 * each callback.
		 * 
		 */
		private class MessageEventThread extends Thread {

			/**
			 * Store instructions about the event
			 * 
			 * @param source Source of the message
			 * @param destination Destination of the message
			 * @param message Message that is received
			 */
			public MessageEventThread(String source, String destination,
					DtnMessage message) {
				this.source = source;
				this.destination = destination;
				this.message = message;
			}

			@Override
			public void run() {
				// Catching here keeps an exception in the user's listener from ending the looper,
				// which serves every later event.
				try {
					Log.d("DtnMiddleware", "FwdLayerProxy.MessageEventThread(): " +
							"Processing received message event");

					// Invoke the listener
					listener.onMessageReceived(source, destination, message);

					Log.d("DtnMiddleware", "FwdLayerProxy.MessageEventThread(): " +
							"Processed received message event");
				} catch (Exception e) {
					// An exception here simply indicates a problem in the
					// user's listener
					Log.e("DtnMiddleware", "ForwardingLayerProxy: Message "
							+ "listener threw exception", e);
				}
			}

			/**
			 * Fields
			 */
			private String source;				// Source of the message
			private String destination;			// Destination of the message
			private DtnMessage message;				// Message that is received

		}

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	    	try {
				// Runtime exceptions are only logged and then rethrown, so the IPC sees the same
				// result as without this override.
				return super.onTransact(code, data, reply, flags);
			} catch (RuntimeException e) {
				// In particular, we need to know about serialization of classes in
				// the AIDL: which one works, which one does not

				// Chain on the exception
				Log.e("DtnMiddleware", "onTransact(): Exception during AIDL IPC", e);
				throw e;
			}
		}

		/**
		 * Fields
		 */
		private MessageListener listener;			// User specified listener
		private int count;						// Usage count for this object

	}

	/**
	 * Converts the given string map into a bundle.
	 * 
	 * @param map Map to convert
	 * @param bundle Bundle to fill up
	 */
	private void convertMapToBundle(Map<String, String> map, Bundle bundle) {

		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			if (value != null) {
				bundle.putString(key, value);
			}
		}
	}

////////////////////// Event listeners ////////////////////////////////////////

	/**
	 * This is a helper class for this class. It represents the listener to
	 * middleware events, and processes them.
	 * 
	 */
	private class MiddlewareEventListener implements MiddlewareListener {

		/**
		 * This method is invoked when an event occurs related to the middleware.
		 * 
		 * @param event Representation of the event
		 */
		public void onMiddlewareEvent(MiddlewareEvent event) {

			try {
				Log.d("DtnMiddleware", "FwdLayerProxy.onMiddlewareEvent(): " +
						"Posting middleware event");

				// Wait for the looper thread to start executing
				int waitTime = 0;
				// Same wait as for messages: 50 ms polls, abandoned after 41 sleeps (2050 ms), and
				// the event is dropped.
				while (eventHandler == null) {
					// Wait for the looper thread to start executing
					Thread.sleep(50);
					waitTime = waitTime + 50;
					if (waitTime > 2000) {
						throw new Exception("onMiddlewareEvent(): Looper thread " +
								"not executing?");
					}
				}

				// Post the event to the looper thread for processing
				eventHandler.post(new MiddlewareEventThread(event));

				Log.d("DtnMiddleware", "FwdLayerProxy.onMiddlewareEvent(): " +
						"Posted middleware event");
			} catch (Exception e) {
				// This can throw an exception if the runnable is executed later
				// because of some error in the system, and then we get de-activated
				// before the postMessage request is processed
				Log.e("DtnMiddleware", "onMiddlewareEvent(): Unable to process " +
						"event", e);
			}
		}

////////////////////// Helper class /////////////////////////////////////////////

		/**
		 * This is another helper class for this class. It supports invoking the
		 * middleware event listener from this component as a separately executing
		 * thread, for each callback.
		 * 
		 */
		private class MiddlewareEventThread extends Thread {

			/**
			 * Store the event
			 * 
			 * @param event Representation of the event
			 */
			public MiddlewareEventThread(MiddlewareEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log.d("DtnMiddleware", "FwdLayerProxy.MiddlewareEventThread(): " +
						"Obtaining proxy lock...");
				// Runs on the looper thread. It takes the proxy lock so events never interleave
				// with public calls.
				synchronized (ForwardingLayerProxy.this) {
					// The proxy may have been discarded between posting and running; the event is
					// then ignored.
					if (middleware == null) {
						return;
					}
					Log.d("DtnMiddleware", "FwdLayerProxy.MiddlewareEventThread(): " +
							"Obtained proxy lock");

					try {
						// Process the event (2: stopping, 3: failed, 1: started)
						if (event.getEventType() == 2) {
							Log.d("DtnMiddleware", "FwdLayerProxy.MiddlewareEventThread(): " +
									"STOPPING event");

							// Discard this proxy
							discard();

						} else if (event.getEventType() == 3) {
							Log.d("DtnMiddleware", "FwdLayerProxy.MiddlewareEventThread(): " +
									"FAILED event");

							// When the middleware fails, the component API instance
							// returned to us has become unusable. So, we null out
							// all references to it
							componentCookie = null;
							usedJar = null;
							usedConfig = null;
							interfaceCookie = null;
							aidlInterface = null;

							// Deinit the application
							deinitApplication();

						} else if (event.getEventType() == 1) {
							Log.d("DtnMiddleware", "FwdLayerProxy.MiddlewareEventThread(): " +
									"STARTED event");

							// Ensure that the jar locations are again installed
							loadJar();

						}
					} catch (Exception e) {
						// This could happen if we have gotten inconsistent with the
						// middleware state
						Log.e("DtnMiddleware", "MiddlewareEventThread(): Unable to " +
								"process event", e);
					}
				}
			}

			/**
			 * Fields
			 */
			private MiddlewareEvent event;			// Event received from middleware

		}

	}

	/**
	 * This is a helper class for this class. It represents the listener to
	 * interface events, and processes them.
	 * 
	 */
	private class InterfaceEventListener implements InterfaceListener {

		/**
		 * This method is invoked when an event occurs related to a registered API
		 * interface.
		 * 
		 * @param event Representation of the event
		 */
		public void onInterfaceEvent(InterfaceEvent event) {

			try {
				Log.d("DtnMiddleware", "FwdLayerProxy.onInterfaceEvent(): " +
						"Posting interface event");

				// Wait for the looper thread to start executing
				int waitTime = 0;
				// Same bounded wait as the other listeners: 50 ms polls, abandoned at 2050 ms.
				while (eventHandler == null) {
					// Wait for the looper thread to start executing
					Thread.sleep(50);
					waitTime = waitTime + 50;
					if (waitTime > 2000) {
						throw new Exception("onInterfaceEvent(): Looper thread " +
								"not executing?");
					}
				}

				// Post the event to the looper thread for processing
				eventHandler.post(new InterfaceEventThread(event));

				Log.d("DtnMiddleware", "FwdLayerProxy.onInterfaceEvent(): " +
						"Posted interface event");
			} catch (Exception e) {
				// This can throw an exception if the runnable is executed later
				// because of some error in the system, and then we get de-activated
				// before the postMessage request is processed
				Log.e("DtnMiddleware", "onInterfaceEvent(): Unable to process " +
						"event", e);
			}
		}

////////////////////// Helper class /////////////////////////////////////////////

		/**
		 * This is another helper class for this class. It supports invoking the
		 * interface event listener from this component as a separately executing
		 * thread, for each callback.
		 * 
		 */
		private class InterfaceEventThread extends Thread {

			/**
			 * Store the instructions
			 * 
			 * @param event Representation of the event
			 */
			public InterfaceEventThread(InterfaceEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log.d("DtnMiddleware", "FwdLayerProxy.InterfaceEventThread(): " +
						"Obtaining proxy lock...");
				synchronized (ForwardingLayerProxy.this) {
					if (middleware == null) {
						return;
					}
					Log.d("DtnMiddleware", "FwdLayerProxy.InterfaceEventThread(): " +
							"Obtained proxy lock");

					try {
						// Process the event (2: unregistering, 1: registered,
						// 3: failed)
						if (event.getEventType() == 2) {
							Log.d("DtnMiddleware", "FwdLayerProxy.InterfaceEventThread(): " +
									"UNREGISTERING event");

							// If we are currently active, then pass along the
							// unregistering event to component. Otherwise we are
							// not affected
							if (aidlInterface == null) {
								return;
							}

							// If we have matching name, then forget about the
							// interface and de-init the application
							if ((event.getInterfaceName()).equals(interfaceName) &&
									(event.getComponentName()).equals(usedJar) &&
									(event.getConfigName()).equals(usedConfig)) {
								// Get rid of the interface and forget about it
								ungetApi();

								// Get the interface again
								getApi();
							}

						} else if (event.getEventType() == 1) {
							Log.d("DtnMiddleware", "FwdLayerProxy.InterfaceEventThread(): " +
									"REGISTERED event");

							// If we are currently active, then we don't need a
							// component
							if (aidlInterface != null) {
								return;
							}

							// Match interface name
							if (!(event.getInterfaceName()).equals(interfaceName)) {
								return;
							}

							// Match component name, if given
							if (componentJar != null) {
								if (!(event.getComponentName()).equals(componentJar)) {
									// We don't understand this component
									return;
								}
							}

							// If we are unfulfilled and do have the matching
							// component, then get interface instance
							getApi();

						} else if (event.getEventType() == 3) {
							// We don't really care about this, if we have a
							// valid component interaction
						}
					} catch (Exception e) {
						Log.e("DtnMiddleware", "InterfaceEventThread(): Unable to " +
								"process event", e);
					}
				}
			}

			/**
			 * Fields
			 */
			private InterfaceEvent event;			// Event received from middleware

		}

	}

	/**
	 * This is a helper class for this class. It represents the listener to
	 * component events, and processes them.
	 * 
	 */
	private class ComponentEventListener implements ComponentListener {

		/**
		 * This method is invoked when an event occurs related to a loaded component.
		 * 
		 * @param event Representation of the event
		 */
		public void onComponentEvent(ComponentEvent event) {

			try {
				Log.d("DtnMiddleware", "FwdLayerProxy.onComponentEvent(): " +
						"Posting component event");

				// Wait for the looper thread to start executing
				int waitTime = 0;
				// Same bounded wait as the other listeners: 50 ms polls, abandoned at 2050 ms.
				while (eventHandler == null) {
					// Wait for the looper thread to start executing
					Thread.sleep(50);
					waitTime = waitTime + 50;
					if (waitTime > 2000) {
						throw new Exception("onComponentEvent(): Looper thread " +
								"not executing?");
					}
				}

				// Post the event to the looper thread for processing
				eventHandler.post(new ComponentEventThread(event));

				Log.d("DtnMiddleware", "FwdLayerProxy.onComponentEvent(): " +
						"Posted component event");
			} catch (Exception e) {
				// This can throw an exception if the runnable is executed later
				// because of some error in the system, and then we get de-activated
				// before the postMessage request is processed
				Log.e("DtnMiddleware", "onComponentEvent(): Unable to process " +
						"event", e);
			}
		}

////////////////////// Helper class /////////////////////////////////////////////

		/**
		 * This is another helper class for this class. It supports invoking the
		 * component event listener from this component as a separately executing
		 * thread, for each callback.
		 * 
		 */
		private class ComponentEventThread extends Thread {

			/**
			 * Store the instructions
			 * 
			 * @param event Representation of the event
			 */
			public ComponentEventThread(ComponentEvent event) {
				this.event = event;
			}

			@Override
			public void run() {
				Log.d("DtnMiddleware", "FwdLayerProxy.ComponentEventThread(): " +
						"Obtaining proxy lock...");
				synchronized (ForwardingLayerProxy.this) {
					if (middleware == null) {
						return;
					}
					Log.d("DtnMiddleware", "FwdLayerProxy.ComponentEventThread(): " +
							"Obtained proxy lock");

					try {
						// Process the event (2: unloaded, 5: stopping)
						if (event.getEventType() == 2) {
							Log.d("DtnMiddleware", "FwdLayerProxy.ComponentEventThread(): " +
									"UNLOADED event");

							// We must have the component to which this applies
							if (componentCookie == null) {
								return;
							}

							// Check that the event applies to us
							if (!(event.getComponentName()).equals(componentJar)) {
								return;
							}

							if (aidlInterface == null) {
								componentCookie = null;
							} else {
								// When the component unloads, the interface
								// member datum has become unusable. So, forget
								// what we have interacted with
								componentCookie = null;
								usedJar = null;
								usedConfig = null;
								interfaceCookie = null;
								aidlInterface = null;

								// Deinit the application
								deinitApplication();
							}

						} else if (event.getEventType() == 5) {
							Log.d("DtnMiddleware", "FwdLayerProxy.ComponentEventThread(): " +
									"STOPPING event");
						}
					} catch (Exception e) {
						Log.e("DtnMiddleware", "ComponentEventThread(): Unable to " +
								"process event", e);
					}
				}
			}

			/**
			 * Fields
			 */
			private ComponentEvent event;			// Event received from middleware

		}

	}

/////////////////////////// Some helper functions /////////////////////////////

	/**
	 * This method loads the jar provided by this proxy to the middleware.
	 */
	private void loadJar() {
		Log.d("DtnMiddleware", "FwdLayerProxy.loadJar(): Method called");

		// The jar is loaded at most once per cookie. The constructors that take no jar never load
		// anything.
		if ((componentJar == null) || (componentCookie != null)) {
			// Nothing to do
			return;
		}

		// Try to load it
		try {
			componentCookie = middleware.loadComponent(componentJar, binder);
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "loadJar(): Unable to load component", e);
			// On failure the cookie stays null, so getApi returns early and the load is retried on
			// the next call.
			componentCookie = null;
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.loadJar(): Jar loaded successfully");
	}

	/**
	 * This method unloads the jar provided by this proxy from the middleware.
	 */
	private void unloadJar() {
		Log.d("DtnMiddleware", "FwdLayerProxy.unloadJar(): Method called");

		if (componentCookie == null) {
			// Nothing to do
			return;
		}

		// Try to unload it
		try {
			middleware.unloadComponent(componentCookie);
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "unloadJar(): Unable to unload component", e);
		} finally {
			// The cookie is forgotten even if unloading failed, so it is never unloaded twice.
			componentCookie = null;
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.unloadJar(): Jar unloaded successfully");
	}

	/**
	 * This method obtains a component instance from the middleware, and initialises
	 * it to the state maintained by this class.
	 */
	private void getApi() {
		Log.d("DtnMiddleware", "FwdLayerProxy.getApi(): Method called");

		// Cheap when already bound. Every public method calls this first.
		if (aidlInterface != null) {
			// We already have an API
			return;
		}

		// Load the jar
		loadJar();
		// When a jar was named, only that jar's component may serve the interface. No fallback to
		// other providers is attempted.
		if ((componentJar != null) && (componentCookie == null)) {
			// The explicitly mentioned component is not available
			return;
		}

		// Obtain interface
		DtnInterface dtnInterface = null;
		try {
			Log.d("DtnMiddleware", "FwdLayerProxy.getApi(): Obtaining API " +
					"instance...");

			// Try to obtain an interface
			if ((componentJar == null) && (configName == null)) {
				// Case where there is no constraint on what component to use
				dtnInterface = middleware.getInterface(interfaceName, null, binder);
			} else if (componentJar == null) {
				// Case where we have only config name specified
		        String combinedFilter = "(configName=" + configName + ")";
		        if (filter != null) {
		        	combinedFilter = "(&" + combinedFilter + "(" + filter + "))";
		        }
				dtnInterface = middleware.getInterface(
						interfaceName, combinedFilter, binder);
			} else {
				// This case tries to obtain an interface only from the given
				// component
				dtnInterface = middleware.getProvidedInterface(
						componentCookie, interfaceName, binder);
			}

			if (dtnInterface == null) {
				throw new Exception("No API instance available");
			}

			Log.d("DtnMiddleware", "FwdLayerProxy.getApi(): Obtained API " +
					"instance successfully");
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "getApi(): Unable to get API instance", e);
			return;
		}

		try {
			Log.d("DtnMiddleware", "FwdLayerProxy.getApi(): Initialising API " +
					"instance...");

			// We've got an interface, initialise our member data
			interfaceCookie = dtnInterface.getCookie();
			usedJar = dtnInterface.getComponentName();
			usedConfig = dtnInterface.getConfigName();
			aidlInterface = ForwardingLayerAidlInterface.Stub.asInterface
							(dtnInterface.getBinder());
			// The cached users, listeners and broadcast addresses are replayed onto the new
			// instance. If that fails, the instance is released below and the proxy stays unbound.
			if (!initApi()) {
				throw new Exception("Unable to initialise API instance");
			}

			Log.d("DtnMiddleware", "FwdLayerProxy.getApi(): Initialised API " +
					"instance successfully");
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "getApi(): Unable to initialise API instance", e);

			// Unget the interface
			try {
				middleware.ungetInterface(interfaceCookie);
			} catch (Exception e2) {
				// We have already thrown an exception, if doing this throws an
				// exception, let us just ignore it
			} finally {
				// Cleared even if ungetInterface threw, so a later getApi starts from an unbound
				// state.
				interfaceCookie = null;
				usedJar = null;
				usedConfig = null;
				aidlInterface = null;
			}

			return;
		}
	}

	/**
	 * This method ungets a component instance returned by the middleware, and
	 * forgets about it.
	 */
	private void ungetApi() {
		Log.d("DtnMiddleware", "FwdLayerProxy.ungetApi(): Method called");

		if (aidlInterface == null) {
			// We do not have an API
			return;
		}

		// Unget and null out our interface
		try {
			Log.d("DtnMiddleware", "FwdLayerProxy.ungetApi(): De-initialising " +
					"API...");

			// Deinitialise the API instance
			deinitApi();

			Log.d("DtnMiddleware", "FwdLayerProxy.ungetApi(): De-initialised " +
					"API successfully");
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "ungetApi(): Unable to de-initialise " +
					"API instance", e);
		}

		try {
			Log.d("DtnMiddleware", "FwdLayerProxy.ungetApi(): Ungetting API...");

			// Get rid of the interface
			middleware.ungetInterface(interfaceCookie);

			Log.d("DtnMiddleware", "FwdLayerProxy.ungetApi(): Ungot API " +
					"successfully");
		} catch (Exception e) {
			// Oh, well, it doesn't really matter
			Log.e("DtnMiddleware", "ungetApi(): Unable to unget the API instance", e);
		} finally {
			// Irrespective of success or failure, we forget about this
			interfaceCookie = null;
			usedJar = null;
			usedConfig = null;
			aidlInterface = null;
		}
	}

	/**
	 * This method initialises the API instance to our cached state.
	 * 
	 * @return <code>true</code> if we initialised the API to the previous state,
	 * 		or <code>false</code> if we could not
	 */
	private boolean initApi() {
		Log.d("DtnMiddleware", "FwdLayerProxy.initApi(): Method called");

		if (aidlInterface == null) {
			// API is missing
			return false;
		}

		// Record what gets set up, so that it can be undone on error
		Map<User, Descriptor> endpointToDescriptorTempMap =
				new HashMap<User, Descriptor>();
		// Only what this call set up is recorded, so rollback never touches state from an earlier
		// component.
		List<String> broadcastTempList = new LinkedList<String>();
		try {
			// First, get API descriptors
			Set<User> userSet = endpointToDescriptorMap.keySet();
			for (User endpoint: userSet) {
				// Get the descriptor
				ErrorCode status = new ErrorCode();
				Descriptor descriptor = aidlInterface.getDescriptor(endpoint.getUpperLayerID(),
						endpoint.getUserName(), binder, status);
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				// Put the descriptor in a temp map for now
				endpointToDescriptorTempMap.put(endpoint, descriptor);

				// Similarly, re-register the corresponding message listeners
				List<MessageListener> listenerList =
						endpointToMessageListenerMap.get(endpoint);
				for (MessageListener listener : listenerList) {
					// The same shared stub is registered again. Its usage count is not changed,
					// because the number of registrations is the same as before.
					MessageAidlListener aidlListener =
							messageListenerMap.get(listener);
					status = new ErrorCode();
					aidlInterface.addMessageListener(descriptor, aidlListener,
							status);
					if (status.errorCode() != 0) {
						throw new ForwardingLayerException(status.errorCode() + ": " +
								status.errorString());
					}
				}
			}

			// Then, set up broadcast address information
			Set<String> upperLayerSet = upperLayerToBroadcastMap.keySet();
			for (String upperLayerID : upperLayerSet) {
				String broadcastAddress = upperLayerToBroadcastMap.get(upperLayerID);
				ErrorCode status = new ErrorCode();
				aidlInterface.setBroadcastAddress(upperLayerID, broadcastAddress,
						binder, status);
				if (status.errorCode() != 0) {
					throw new ForwardingLayerException(status.errorCode() + ": " +
							status.errorString());
				}

				// Save this in a temp list
				broadcastTempList.add(upperLayerID);
			}
		} catch (Exception e) {
			Log.e("DtnMiddleware", "initApi(): Unable to initialise API " +
					"instance with stored state", e);

			// Release descriptors and remove broadcast addresses
			Set<User> userSet = endpointToDescriptorTempMap.keySet();
			for (User endpoint: userSet) {
				// Release the descriptor
				ErrorCode status = new ErrorCode();
				Descriptor descriptor = endpointToDescriptorTempMap.get(endpoint);
				try {
					aidlInterface.releaseDescriptor(descriptor, status);
				} catch (Exception e2) {
					// Simply ignore this
				}
			}
			for (String upperLayerID : broadcastTempList) {
				ErrorCode status = new ErrorCode();
				try {
					aidlInterface.setBroadcastAddress(upperLayerID, null,
							binder, status);
				} catch (Exception e2) {
					// Simply ignore this
				}
			}

			return false;
		}

		// Copy over temp maps to actual maps to finalise
		Set<User> userSet = endpointToDescriptorMap.keySet();
        // Cleared and refilled only after setDescriptor, so no entry is stored before its
        // descriptor carries the new code.
        descriptorToEndpointMap.clear();
		for (User endpoint : userSet) {
			Descriptor descriptor = endpointToDescriptorMap.get(endpoint);
			Descriptor newDescriptor = endpointToDescriptorTempMap.get(endpoint);
			// The new code is written into the caller's existing Descriptor object. Descriptors
			// already handed out keep working with the new component.
			descriptor.setDescriptor(newDescriptor.getDescriptor());
			descriptorToEndpointMap.put(descriptor, endpoint);
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.initApi(): Initialised API " +
				"successfully");
		return true;
	}

	/**
	 * This method de-initialises the API instance. It does not discard the API
	 * instance.
	 */
	private void deinitApi() {
		Log.d("DtnMiddleware", "FwdLayerProxy.deinitApi(): Method called");

		// First de-init the application
		try {
			deinitApplication();
		} catch (Exception e) {
			// Oh, well, it doesn't matter too much
			Log.e("DtnMiddleware", "deinitApi(): Unable to de-initialise the " +
					"application", e);
		}

		if (aidlInterface == null) {
			return;
		}

		// Release descriptors and unset listeners
		// No need to deregister listeners, as this will happen when the
		// descriptors are released
		Set<Descriptor> descriptorSet = descriptorToEndpointMap.keySet();
		// Listeners are not removed one by one. The cached maps are kept so a later initApi can
		// restore the same state.
		for (Descriptor descriptor : descriptorSet) {
			ErrorCode status = new ErrorCode();
			try {
				aidlInterface.releaseDescriptor(descriptor, status);
			} catch (Exception e) {
				Log.e("DtnMiddleware", "deinitApi(): Unable to release " +
						"descriptor", e);
			}
		}

		// Erase broadcast address information
		Set<String> upperLayerSet = upperLayerToBroadcastMap.keySet();
		// Every cached layer's address is cleared on the component, but it stays in the local
		// cache.
		for (String upperLayerID : upperLayerSet) {
			ErrorCode status = new ErrorCode();
			try {
				aidlInterface.setBroadcastAddress(upperLayerID, null,
						binder, status);
			} catch (Exception e) {
				Log.e("DtnMiddleware", "deinitApi(): Unable to remove " +
						"broadcast address", e);
			}
		}

		Log.d("DtnMiddleware", "FwdLayerProxy.deinitApi(): De-initialised API " +
				"successfully");
	}

	/**
	 * This method is invoked before the API has been unobtained. It de-initialises
	 * state for this particular component that is not already part of the API.
	 */
	private void deinitApplication() {

	}

	/**
	 * This is a helper class for this class. Its purpose is to
	 * run a message looper, implementing the Looper/Handler design style,
	 * for this component to receive dynamic events.
	 * 
	 */
	private class LooperThread extends Thread {

		/**
		 * No initialisation is necessary
		 */
		public LooperThread() {

		}

		@Override
		public void run() {
			try {
				// Create a handler associated with this thread
				Looper.prepare();
				// Created before the discard check, so a discard that ran first sees a null
				// handler and skips quit(). This thread then exits at the check below.
				eventHandler = new Handler();

				// Do not start looping if the proxy was discarded meanwhile
				synchronized (ForwardingLayerProxy.this) {
					// Checked under the lock: either discard already ran and the loop is skipped,
					// or discard will find eventHandler and quit this looper.
					if (middleware == null) {
						return;
					}
				}

				// Start processing events
				Looper.loop();
			} catch (Exception e) {
				// Not much we can do about anything now
				Log.e("DtnMiddleware", "LooperThread: Exception terminating looper, "
						+ "dynamism unavailable", e);
				// After a failure the listeners find no handler again and drop their events after
				// the 2 s wait.
				eventHandler = null;
			}
		}

	}

	/**
	 * This destructor discards this proxy to release the reference to the
	 * middleware instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		try{
			// Releases the middleware registrations and component if the owner never called
			// discard.
			discard();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Fields
	 */
	private DtnMiddlewareInterface middleware;		// Middleware instance
	private IBinder binder;				// Binder token related to this component
	private String componentJar;		// Jar implementing the component
	private String configName;			// Configuration expected from component
	private String filter;				// Filter expected to be applied at the middleware
	private String componentCookie;		// Component instance, if we know one
	private String interfaceName;		// Service interface we are looking for
	private String interfaceCookie;		// Interface instance, if we know one
	private ForwardingLayerAidlInterface aidlInterface;		// API we are using
	private String usedJar;				// Jar of the actual component used
	private String usedConfig;			// Config of the actual component used
	private CookieGenerator cookieGenerator;		// Generates unique cookie
	private Map<User, Descriptor> endpointToDescriptorMap;		// User to descriptor
	private Map<Descriptor, User> descriptorToEndpointMap;		// Descriptor to user
	private Map<String, String> upperLayerToBroadcastMap;		// Broadcast address
	private Map<User, List<MessageListener>> endpointToMessageListenerMap;
																// User to listener
	private Map<MessageListener, MessageAidlListenerImpl> messageListenerMap;
																// Listener to msg AIDL
	private MiddlewareEventListener middlewareListener;			// Listener to middleware
	private ComponentEventListener componentListener;			// Listener to component
	private InterfaceEventListener interfaceListener;			// Listener to interfaces
	/**
	 * Volatile because it is written by the looper thread and read by listener threads that do not
	 * hold the proxy lock.
	 */
	private volatile Handler eventHandler;			// Handler to process events

}
