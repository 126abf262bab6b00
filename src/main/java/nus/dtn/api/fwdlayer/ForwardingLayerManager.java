package nus.dtn.api.fwdlayer;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.util.Descriptor;

/**
 * This class manages the allocation and deallocation of 
 * descriptors, and the management of message listeners.
 * It is thread-safe
 */
public class ForwardingLayerManager {
	
	// Private class to generate cookies
	private class CookieGenerator {
		/**
		 * Always in 1..Integer.MAX_VALUE; never 0 or negative.
		 */
		private int nextCookie;
		
		/**
		 * Math.random() is in [0,1), so the sum lies in [1, MAX_VALUE+1) and the int cast clamps
		 * the top to MAX_VALUE; e.g. 0.5 gives 1073741824.
		 */
		public CookieGenerator() {
			nextCookie = (int) (Math.random()*Integer.MAX_VALUE + 1.0);
		}
		
		/**
		 * Wraps from MAX_VALUE back to 1 instead of overflowing to Integer.MIN_VALUE, so values
		 * repeat only after 2147483647 calls. Nothing here checks a recycled value against
		 * descriptors still in use.
		 */
		public synchronized int getCookie() {
			int cookie = nextCookie;
			if (nextCookie == Integer.MAX_VALUE)
				nextCookie = 1;
			else
				nextCookie++;
			return cookie;
		}
	}
	
	// Private class to represent a unique (upper) endpoint
	private class User {
		private String upperLayerID;
		private String userName;

		/**
		 * Both fields must be non-null; every caller checks this first, and hashCode and equals
		 * dereference both.
		 */
		public User(String upperLayerID, String userName) {
			this.upperLayerID = upperLayerID;
			this.userName = userName;
		}
		
		public String getUpperLayerID() {
			return upperLayerID;
		}

		public String getUserName() {
			return userName;
		}
		
		/**
		 * Used for HashMap
		 */
		@Override
		public int hashCode() {
		    // XOR gives equal pairs equal hashes. Swapped fields collide, and identical fields
		    // hash to 0, but equals still tells them apart.
		    return upperLayerID.hashCode() ^ userName.hashCode();
		}
		
		@Override
		public boolean equals(Object otherObject) {
			if (this == otherObject)
				return true;
			if (otherObject == null)
				return false;
			// An exact class match keeps equality symmetric.
			if (!getClass().equals(otherObject.getClass()))
				return false;
			User other = (User) otherObject;
			return userName.equals(other.userName) && upperLayerID.equals(other.upperLayerID);
		}

	}
	
	// Minimal information about descriptors
	private Map<User, Descriptor> endpointToDescriptorMap;
	
	/**
	 * The two endpoint maps are inverses of each other. Every descriptor key also has a listener
	 * list, and its user name is in the list for its upper layer. All methods keep this true under
	 * the lock.
	 */
	private Map<Descriptor, User> descriptorToEndpointMap;
	
	// Information about multiple users per upper layer
	private Map<String, List<String>> upperLayerToUserMap;
	
	// Handlers and broadcast addresses
	private Map<String, String> upperLayerToBroadcastMap;
	
	/**
	 * Listener lists are only handed out as copies.
	 */
	private Map<Descriptor, List<MessageListener>> descriptorToMessageListenerMap;
	
	/**
	 * Null after discard.
	 */
	private CookieGenerator cookieGenerator;
	
	/**
	 * Constructor
	 */
	public ForwardingLayerManager() {
		endpointToDescriptorMap = new HashMap<User, Descriptor>();
		descriptorToEndpointMap = new HashMap<Descriptor, User>();
		upperLayerToUserMap = new HashMap<String, List<String>>();
		upperLayerToBroadcastMap = new HashMap<String, String>();
		descriptorToMessageListenerMap = new HashMap<Descriptor, List<MessageListener>>();
		cookieGenerator = new CookieGenerator();
		isDiscarded = false;
	}
	
	/**
	 * This method adds the descriptor and all other descriptor
	 * information to the forwarding layer. If the descriptor
	 * already exists, however, the call is ignored. Any new 
	 * descriptor also has no message listeners associated with it, 
	 * and must be added explicitly
	 * @param upperLayerID The unique ID of the upper layer
	 * @param userName The user's name or address
	 * @return true if a new descriptor was added, or false if one
	 * already exists
	 */
	public boolean addDescriptor(String upperLayerID,
			String userName) {
		// Checked before locking; a null would otherwise fail inside User.hashCode.
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");
		if (userName == null)
			throw new NullPointerException("User name cannot be null");
		
		// All state is guarded by this object's monitor.
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			// First check if the descriptor already exists - 
			// if so, nothing is added
			User endpoint = new User(upperLayerID, userName);
			// Equality is by (upperLayerID, userName), so a repeated request returns false and
			// keeps the existing descriptor and its listeners.
			if (endpointToDescriptorMap.containsKey(endpoint)) {
				return false;
			}
			// Reserve the descriptor for now
			Descriptor descriptor = new Descriptor(cookieGenerator.getCookie());
			// All four structures are updated together inside the lock, so no reader sees a
			// half-added descriptor.
			endpointToDescriptorMap.put(endpoint, descriptor);
			descriptorToEndpointMap.put(descriptor, endpoint);
			descriptorToMessageListenerMap.put(descriptor, new LinkedList<MessageListener>());

			List<String> userList = upperLayerToUserMap.get(upperLayerID);
			if (userList == null) {
				userList = new LinkedList<String>();
				upperLayerToUserMap.put(upperLayerID, userList);
			}
			// Each user name appears at most once per upper layer, since the endpoint check above
			// rejects duplicates.
			userList.add(userName);
			return true;
		}
	}
	
	/**
	 * Get an existing descriptor for the given upper layer
	 * and user name or address, if one exists
	 * @param upperLayerID The unique ID of the upper layer
	 * @param userName The user name or address
	 * @return The descriptor, or null if one does not exist
	 * @throws NullPointerException If either of the arguments is null
	 */
	public Descriptor getDescriptor(String upperLayerID, String userName) {
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");
		if (userName == null)
			throw new NullPointerException("User name cannot be null");

		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			User endpoint = new User(upperLayerID, userName);
			return endpointToDescriptorMap.get(endpoint);
		}
	}
	
	/**
	 * Free the descriptor and all other information associated
	 * with the user for the given upper layer. If the descriptor
	 * does not exist, this call is ignored.
	 * @param descriptor The identifier for the user and upper layer
	 * @throws NullPointerException If the descriptor is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public void removeDescriptor(Descriptor descriptor) {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");

		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			
			// Removing from the reverse map first doubles as the existence check; an unknown
			// descriptor leaves every map untouched.
			User endpoint = descriptorToEndpointMap.remove(descriptor);
			if (endpoint == null)
				return;	//Nothing to do here
			
			endpointToDescriptorMap.remove(endpoint);
			descriptorToMessageListenerMap.remove(descriptor);
			// Remove the user name/address from this list too and,
			// if needed, remove the list too
			String userName = endpoint.getUserName();
			String upperLayerID = endpoint.getUpperLayerID();
			List<String> userList = upperLayerToUserMap.get(upperLayerID);
			// Not null: a list exists for every registered endpoint's upper layer.
			userList.remove(userName);
			// Empty lists are dropped so the map holds only upper layers that still have users.
			if (userList.size() == 0)
				upperLayerToUserMap.remove(upperLayerID);
		}
	}
	
	/**
	 * Get the upper layer for a descriptor
	 * @param descriptor The associated descriptor
	 * @return The upper layer ID or null if the descriptor does not exist
	 * @throws NullPointerException If the descriptor is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public String getUpperLayerID(Descriptor descriptor) {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			// Both lookups run under the same lock, so the entry cannot vanish between them.
			if (!descriptorToEndpointMap.containsKey(descriptor))
				return null;
			return descriptorToEndpointMap.get(descriptor).getUpperLayerID();
		}
	}
	
	/**
	 * Get the user name or address for the given descriptor
	 * @param descriptor The associated descriptor
	 * @return The user name/address or null if the descriptor does not exist
	 * @throws NullPointerException If the descriptor is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public String getUserName(Descriptor descriptor) {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			if (!descriptorToEndpointMap.containsKey(descriptor))
				return null;
			return descriptorToEndpointMap.get(descriptor).getUserName();
		}
	}
	
	/**
	 * Get a list of all descriptors
	 * @return The List of descriptors
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public List<Descriptor> getDescriptorList() {
		// Built as a copy, so callers can iterate it while entries are removed (discard does this)
		// without a ConcurrentModificationException.
		List<Descriptor> descriptorList = new LinkedList<Descriptor>();
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			Set<Descriptor> descriptorSet = descriptorToEndpointMap.keySet();
			descriptorList.addAll(descriptorSet);
		}
		return descriptorList;
	}
	
	/**
	 * Add a message listener for the given descriptor.
	 * The call is ignored if the listener has already
	 * been added for the descriptor
	 * @param descriptor The associated descriptor
	 * @param listener The listener to be added
	 * @throws ForwardingLayerException If the descriptor
	 * does not exist
	 * @throws NullPointerException If the descriptor or listener are null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public void addMessageListener(Descriptor descriptor,
			MessageListener listener)
	throws ForwardingLayerException {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");
		if (listener == null)
			throw new NullPointerException("Listener cannot be null");

		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			List<MessageListener> listenerList =
				descriptorToMessageListenerMap.get(descriptor);
			if (listenerList == null)
				throw new ForwardingLayerException("Descriptor does not exist");
			// Duplicates are rejected with equals, so each list holds a listener at most once and
			// a single remove takes it out fully.
			Iterator<MessageListener> listenerIterator = listenerList.iterator();
			while (listenerIterator.hasNext()) {
				MessageListener messageListener = listenerIterator.next();
				if (messageListener.equals(listener))
					return;	//Already present
			}
			//Not present, so add it
			listenerList.add(listener);			
		}
	}
	
	/**
	 * Remove the message listener for the given
	 * descriptor. If the listener is not present,
	 * the call is ignored
	 * @param descriptor The associated descriptor
	 * @param listener The listener to be removed
	 * @throws ForwardingLayerException If the descriptor does not exist
	 * @throws NullPointerException If the descriptor or listener are null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public void removeMessageListener(Descriptor descriptor,
			MessageListener listener)
	throws ForwardingLayerException {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");
		if (listener == null)
			throw new NullPointerException("Listener cannot be null");

		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			List<MessageListener> listenerList =
				descriptorToMessageListenerMap.get(descriptor);
			if (listenerList == null)
				throw new ForwardingLayerException("Descriptor does not exist");			
			// Remove the listener
			listenerList.remove(listener);
		}
	}
	
	/**
	 * Get a list of message listeners for the given descriptor
	 * @param descriptor The associated descriptor
	 * @return A copy of the list of message listeners
	 * @throws NullPointerException If the descriptor is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public List<MessageListener> getMessageListenerList(Descriptor descriptor) {
		if (descriptor == null)
			throw new NullPointerException("Descriptor cannot be null");
		
		List<MessageListener> listenerListCopy;
		
		synchronized(this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			// A copy is returned so listeners can be invoked outside the lock while others add or
			// remove them.
			listenerListCopy = new LinkedList<MessageListener>();
			List<MessageListener> listenerList = 
				descriptorToMessageListenerMap.get(descriptor);
			if (listenerList != null)
				listenerListCopy.addAll(listenerList);
		}
		
		return listenerListCopy;
	}

	/**
	 * Get a list of message listeners for the given descriptor
	 * @param upperLayerID The associated upper layer
	 * @param userName The associated user name or address
	 * @return A copy of the list of message listeners or
	 * an empty list if the descriptor does not exist
	 * @throws NullPointerException If either argument is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public List<MessageListener> getMessageListenerList(
			String upperLayerID, String userName) {
		if (upperLayerID == null)
			throw new NullPointerException("Upper Layer ID cannot be null");
		if (userName == null)
			throw new NullPointerException("User name/address cannot be null");
		
		List<MessageListener> listenerListCopy;

		synchronized(this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			listenerListCopy = new LinkedList<MessageListener>();
			User endpoint = new User(upperLayerID, userName);
			Descriptor descriptor = endpointToDescriptorMap.get(endpoint);
			if (descriptor != null) {
				List<MessageListener> listenerList =
					descriptorToMessageListenerMap.get(descriptor);
				// Not null: every descriptor in endpointToDescriptorMap has a listener list.
				listenerListCopy.addAll(listenerList);
			} 
		}			
		return listenerListCopy;
	}
	
	/**
	 * Get a list of users on this phone, for a particular upper layer
	 * @param upperLayerID The given upper layer
	 * @return The list of users on this phone or an
	 * empty list if there are none
	 * @throws NullPointerException If the upper layer ID is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public List<String> getUserList(String upperLayerID) {
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");

		List<String> userListCopy;
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			userListCopy = new LinkedList<String>();
			List<String> userList = upperLayerToUserMap.get(upperLayerID);
			if (userList != null)
				userListCopy.addAll(userList);
		}
		
		return userListCopy;
	}
	
	/**
	 * Is the given user on this phone?
	 * @param userName The name or address of the user
	 * @param upperLayerID The associated upper layer
	 * @return true if the user is on this phone; false otherwise
	 * @throws NullPointerException If the upper layer ID is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public boolean isUserOnThisPhone(String userName, String upperLayerID) {
		// userName is not checked; a null finds no match because the lists never hold null.
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			List<String> userList = upperLayerToUserMap.get(upperLayerID);
			if (userList == null)
				return false;
			return userList.contains(userName);
		}
	}
	
	/**
	 * Sets the broadcast address for the upper layer. If the broadcast
	 * address is set to null, the current broadcast address is removed
	 * @param upperLayerID The associated upper layer
	 * @param broadcastAddress The broadcast address to be used for
	 * addressing meta-information about the upper layer
	 * @throws NullPointerException If the upper layer ID is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public void setBroadcastAddress(String upperLayerID, String broadcastAddress) {
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			// Null clears the entry; getBroadcastAddress then returns null.
			if (broadcastAddress == null)
				upperLayerToBroadcastMap.remove(upperLayerID);
			else
				upperLayerToBroadcastMap.put(upperLayerID, broadcastAddress);
		}
	}
	
	/**
	 * Get the broadcast address for the given upper layer
	 * @param upperLayerID The associated upper layer
	 * @return The broadcast address for the given upper layer.
	 * Can be null if one has not been set
	 * @throws NullPointerException If the upper layer ID is null
	 * @throws IllegalStateException If the manager has been discarded
	 */
	public String getBroadcastAddress(String upperLayerID) {
		if (upperLayerID == null)
			throw new NullPointerException("Upper layer ID cannot be null");
		
		String broadcastAddress;
		
		synchronized (this) {
			if (isDiscarded)
				throw new IllegalStateException("Manager has been discarded");
			broadcastAddress = upperLayerToBroadcastMap.get(upperLayerID);
		}
		return broadcastAddress;
	}
	
	//=========================== Finalize =============================
	
	private boolean isDiscarded = false;
	
	/**
	 * Force a discard of the manager
	 */
	public void discard() {
		// Monitors are reentrant, so getDescriptorList and removeDescriptor can be called while
		// holding the lock. Removal must run before isDiscarded is set, or those calls would throw
		// IllegalStateException.
		synchronized (this) {
			// Repeated calls, including the one from finalize, return at once.
			if (isDiscarded)
				return;	//Already done
			try {
				List<Descriptor> descriptorList = getDescriptorList();
				for (Descriptor descriptor : descriptorList) {
					removeDescriptor(descriptor);
				}
			} catch (Exception e) {
				Log.e("DtnMiddleware",
						"FwdLayerManager: Exception while discarding", e);
			} finally {
				// Runs even if removal fails; from here every public method throws
				// IllegalStateException.
				isDiscarded = true;
				cookieGenerator = null;
				endpointToDescriptorMap = null;
				descriptorToEndpointMap = null;
				upperLayerToUserMap = null;
				upperLayerToBroadcastMap = null;
				descriptorToMessageListenerMap = null;
			}
		}		
	}
	
	/**
	 * Finalizer 
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Releases state when the owner never called discard.
			discard();
		} finally {
			super.finalize();			
		}
    }
}
