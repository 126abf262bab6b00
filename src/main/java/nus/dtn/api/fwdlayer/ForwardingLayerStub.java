package nus.dtn.api.fwdlayer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.osgi.framework.ServiceRegistration;

/**
 * Stub implementation of the ForwardingLayerAidlInterface.
 * <p>
 * An object of this class can be registered into the OSGi middleware by directly
 * instantiating it from the implementation of the fwd layer OSGi Activator or 
 * ServiceFactory. 
 * <p>
 * The Fwding Layer implementation will register an implementation of the 
 * ForwardingLayerInterface with an object of this class to provide access to
 * it over the binder (AIDL) interface
 * <p>
 * The init method also performs registration of this Stub as an service with
 * the OSGi Framework. From the registration, the class name exposed is the 
 * ForwardingLayerAidlInterface class.
 * <p>
 * This class performs the following:
 * 1. Holds the reference to the Fwding Layer implementation ForwardingLayerInterface
 *    object and exposes it as ForwardingLayerAidlInterface
 * 2. Holds the reference to the middleware context passed in from the activator
 *    or factory implementation
 * 3. Maintains the mapping between descriptors and their (normal) DeathListeners
 * 4. Maintains the mapping between upper layer IDs and their (normal) DeathListeners
 * 5. Maintains the mapping between MessageListeners and their AIDL listeners
 * 6. Translates exceptions thrown by the implementation into error codes and
 *    error strings in the status object.
 * 7. Stops the allowed operations (methods) when the fwding layer is stopped.
 * <p>
 * The following operations are specifically NOT handled by this class:
 * 1. Signing/Verification of the messages
 */
public class ForwardingLayerStub extends ForwardingLayerAidlInterface.Stub
{
    /**
     * Constructor for the stub object. 
     * <p>
     * Registers the ForwardingLayerInterface implementation and the Context passed in 
     * into this stub. Initializes the internal data structures to hold the descriptors
     * (and their death-listeners) and message listeners (and their AIDL listeners).
     * <p>
     * Registers the ForwardingLayerAidlInterface service with the OSGi Framework
     * <p>
     * This can be called by any Fwding Layer to setup the necessary service interface
     * for the underlying implementation of ForwardingLayerInterface and access to the 
     * middleware context for the fwd layer
     * 
     * @param context The OSGi context to be used to access the OSGi framework.
     *        This must be the context passed into the activator or the service factory bundle
     * @param fwdLayer The implementation of ForwardingLayerInterface. The skeleton
     *        implementation for methods defined in this interface is automatically handled here
     * @throws ForwardingLayerException Unsuccessful in registering fwding layer service
     * @throws NullPointerException Missing required input parameters
     */
    public ForwardingLayerStub(ComponentContext context,
        ForwardingLayerInterface fwdLayer) throws ForwardingLayerException
    {
        // These checks sit outside the lock and outside the try below, so a null argument surfaces
        // as a NullPointerException rather than a wrapped ForwardingLayerException.
        if (context == null)
        {
            throw new NullPointerException("Component context cannot be null");
        }
        if (fwdLayer == null)
        {
            throw new NullPointerException("Forwarding Layer implementation "
                + "cannot be null");
        }
        //Lock the monitor-lock for this object while doing initialization
        //Ideally, the user of the stub object provided should not invoke methods
        //on the stub object till this is done.
        //This locking is being done to ensure that invocations during this 
        //process are blocked... it is possible that a discard() request
        //is invoked in between when the service has not been registered with the
        //framework
        synchronized (this)
        {
            // Any exception from initStub() is wrapped in ForwardingLayerException. The null
            // checks above stay outside this try, so a missing argument reaches the caller as a
            // plain NullPointerException.
            try
            {
                //Call method to initialize the service
                initStub(context, fwdLayer);
            }
            catch (Exception e)
            {
                throw new ForwardingLayerException(
                    "Unable to register fwd layer implementation", e);
            }
        }
    }
    
    /**
     * Constructor for the stub object with service configuration parameters. 
     * Services with a configuration will be able to extract the configuration
     * parameters from the properties passed in, when registered with the middleware
     * <p>
     * Registers the ForwardingLayerInterface implementation and the Context passed in 
     * into this stub. Initializes the internal data structures to hold the descriptors
     * (and their death-listeners) and message listeners (and their AIDL listeners).
     * <p>
     * Registers the ForwardingLayerAidlInterface service with the OSGi Framework
     * <p>
     * This can be called by any Fwding Layer to setup the necessary service interface
     * for the underlying implementation of ForwardingLayerInterface and access to the 
     * middleware context for the fwd layer
     * 
     * @param context The OSGi context to be used to access the OSGi framework.
     *        This must be the context passed into the activator or the service factory bundle
     * @param fwdLayer The implementation of ForwardingLayerInterface. The skeleton
     *        implementation for methods defined in this interface is automatically handled here
     * @param properties The STD OSGI properties (key-value pairs) describing the service
     *        being registered
     * @throws ForwardingLayerException Unsuccessful in registering fwding layer service
     * @throws NullPointerException Missing required input parameters
     */
    public ForwardingLayerStub(ComponentContext context,
        ForwardingLayerInterface fwdLayer, ComponentConfiguration properties)
        throws ForwardingLayerException
    {
        if (context == null)
        {
            throw new NullPointerException("Component context cannot be null");
        }
        if (fwdLayer == null)
        {
            throw new NullPointerException("Forwarding Layer implementation "
                + "cannot be null");
        }
        //Lock the monitor-lock for this object while doing initialization
        //Ideally, the user of the stub object provided should not invoke methods
        //on the stub object till this is done.
        //This locking is being done to ensure that invocations during this 
        //process are blocked... it is possible that a discard() request
        //is invoked in between when the service has not been registered with the
        //framework
        synchronized (this)
        {
            try
            {
                // properties must be set before initStub(), which passes this.properties to
                // registerService(). A null configuration registers the service with no
                // properties, which is also what the other constructor does.
                if (properties != null)
                {
                    this.properties = properties.getDictionary();
                }
                else
                {
                    this.properties = null;
                }
                //Call method to initialize the service
                initStub(context, fwdLayer);
            }
            catch (Exception e)
            {
                throw new ForwardingLayerException(
                    "Unable to register fwd layer implementation", e);
            }
        }
    }

    /**
     * Internal initialization method for the Fwding Layer Stub object. 
     * This is run whenever the constructor is called
     * <p>
     * Registers the ForwardingLayerInterface implementation and the Context passed in 
     * into this stub. Initializes the internal data structures to hold the descriptors
     * (and their death-listeners) and message listeners (and their AIDL listeners).
     * <p>
     * Registers the ForwardingLayerAidlInterface service with the OSGi Framework
     * 
     * @param context The OSGi context to be used to access the OSGi framework.
     *        This must be the context passed into the activator or the service factory bundle
     * @param fwdLayer The implementation of ForwardingLayerInterface. The skeleton
     *        implementation for methods defined in this interface is automatically handled here
     * @throws Exception Any exception thrown during initialization
     */
    private void initStub(ComponentContext context,
        ForwardingLayerInterface fwdLayer) throws Exception    
    {
        this.context = context;
        this.fwdLayer = fwdLayer;

        //Data structure to map Descriptors (into the fwding layer) to death-listeners
        descriptorToDeathMap = new HashMap<Descriptor, DescriptorDeathListener>();
        //Data structure to map upper layers to death-listeners
        upperLayerToDeathMap = new HashMap<String, BroadcastAddressDeathListener>();
        //Data structure to map Descriptors to MessageListeners       
        descriptorToMessageListenerMap = new HashMap<Descriptor,
            List<MessageAidlListener>>();
        //Data structure to map MessageAidlListeners to MessageListeners       
        messageListenerMap = new HashMap<MessageAidlListener, MessageListenerImpl>();

        //Register a listener with the context to receive middleware events
        middlewareListener = new MiddlewareEventListener();
        // The middleware listener is added before the service is registered. If registration then
        // throws, the listener is removed again so the context keeps no reference to a stub that
        // never started.
        context.addMiddlewareListener(middlewareListener);
        
        //Register service
        try
        {
            // serviceRegistration is assigned only when registerService returns normally. A failed
            // registration leaves it null, so every later call on this object reports the
            // component as stopped.
            serviceRegistration = context.registerService(
                ForwardingLayerAidlInterface.class.getName(), 
                this, properties);
        }
        catch (Exception e)
        {
            //Remove listener that was registered in context
            try { context.removeMiddlewareListener(middlewareListener); } 
            catch (Exception e2) {}
            
            //re-throw exception
            throw e;
        }        
    }
    
    /**
     * Discard method for the Fwding Layer Stub object. This is called when 
     * a fwding layer service is being stopped (or unloaded), and clears the
     * references held by this stub so that the implementation object and any
     * internal objects can be garbage collected.
     * <p>
     * During destruction, it performs the following:
     * <p>
     * Unregisters the ForwardingLayerAidlInterface service with the OSGi Framework
     * <p>
     * Unlinks all DescriptorDeathListeners from all the binders
     * <p>
     * Unlinks all BroadcastAddressDeathListeners from all the binders
     * <p>
     * Unlinks all MessageAidlListener listeners from all the binders
     * <p>
     * Unregisters from listening for middleware events
     * <p>
     * If the discard method is not invoked manually,
     * this will be done on a middleware event by the MiddlewareEventListener
     */
    public void discard()
    {
        //Obtain monitor-lock for stub... this is required because any method of this stub
        //could be running concurrently as we execute below
        synchronized (this)
        {
            //Return if we already ran discard() or are no longer in running state.
            //In case of a double stop request, we therefore do not have an exception here.
            if (serviceRegistration == null) { return; }
            
            //Unregister the service
            //This step is important to do first in case of concurrent access by other threads
            try
            {
                // Unregistering first stops the framework from handing the service out while the
                // rest is torn down. A failure here is only logged and cleanup continues.
                serviceRegistration.unregister();
            }
            catch (Exception e)
            {
                Log.e("DtnMiddleware", "discard(): Unable to unregister fwd layer " +
                	"implementation", e);
            }

            //Un-register all death-listeners
            try
            {
                //Remove all DescriptorDeathListeners
                Set<Descriptor> descriptorSet = descriptorToDeathMap.keySet();
                //Remove each listener from the binder
                Iterator<Descriptor> descriptorIterator = descriptorSet.iterator();
                // The maps are only iterated here, not modified; they are dropped as a whole in
                // the finally block. Each unlink is wrapped on its own so that one failing binder
                // does not stop the rest.
                while (descriptorIterator.hasNext())
                {
                    Descriptor descriptor = descriptorIterator.next();
                    
                    DescriptorDeathListener deathListener = 
                        descriptorToDeathMap.get(descriptor);
                    
                    //Ignore return values.
                    try { deathListener.getBinder().unlinkToDeath(deathListener, 0); }
                    catch (Exception e) {}
                }

                //Remove all BroadcastAddressDeathListeners
                Set<String> upperLayerSet = upperLayerToDeathMap.keySet();
                //Remove each listener from the binder
                Iterator<String> upperLayerIterator = upperLayerSet.iterator();
                while (upperLayerIterator.hasNext())
                {
                    String upperLayerID = upperLayerIterator.next();
                    
                    BroadcastAddressDeathListener deathListener = 
                        upperLayerToDeathMap.get(upperLayerID);
                
                    //Ignore return values
                    try { deathListener.getBinder().unlinkToDeath(deathListener, 0); }
                    catch (Exception e) {}
                }
                
                //Remove all MessageListeners
                Set<MessageAidlListener> listenerSet = messageListenerMap.keySet();
                //Remove each listener from the binder
                Iterator<MessageAidlListener> listenerIterator = listenerSet.iterator();
                // Each wrapper was linked once, to its AIDL listener's binder, so it is unlinked
                // once here whatever its count.
                while (listenerIterator.hasNext())
                {
                    MessageAidlListener aidlListener = 
                        listenerIterator.next();
                    
                    MessageListenerImpl normalListener = 
                        messageListenerMap.get(aidlListener);
                    
                    //Ignore return values
                    try { aidlListener.asBinder().unlinkToDeath(normalListener, 0); }
                    catch (Exception e) {}
                }
            }
            catch (Exception e)
            {
                Log.e("DtnMiddleware", "discard(): Unable to unregister death " +
                	"listeners", e);
            }
            
            //Un-register from context as listener always
            try
            {
                // The finally block runs even if this removal throws, so the stub always ends up
                // in the stopped state.
                context.removeMiddlewareListener(middlewareListener);
            }
            catch (Exception e)
            {
                Log.e("DtnMiddleware", "discard(): Unable to unregister middleware " +
                	"listener", e);
            }
            finally
            {
                //We set these always to null so we are sure we can recover from 
                //any errors above... and ensure we free memory used as well
                context = null;
                // A null serviceRegistration is the stub's stopped flag. Every public method and
                // every death callback checks it under this same monitor, so after this point they
                // return early instead of touching the maps nulled just below. A second discard()
                // returns at its first check.
                serviceRegistration = null;
                fwdLayer = null;
                properties = null;
                middlewareListener = null;
                descriptorToDeathMap = null;
                upperLayerToDeathMap = null;
                descriptorToMessageListenerMap = null;
                messageListenerMap = null;
            }
        } //synchronized block
    }

    /**
     * AIDL interface method for getDescriptor. This is called by any client over
     * the binder interface to obtain a descriptor for the given upper layer ID.
     * The method delegates the call to the underlying fwd layer implementation
     * in addition to adding additional checks (like non-null for upperLayerID/myAddress).
     * The method also adds additional errorCode and error strings into the status
     * object.
     * <p>
     * If the binder passed in is already dead, the descriptor obtained from the
     * fwd layer implementation is released again. Otherwise a death listener is
     * linked to the binder so the descriptor is released when the binder dies.
     * <p>
     * @param upperLayerID The string upper layer ID of the upper layer for which
     *        a descriptor is being obtained
     * @param myAddress The address to be used by this upper layer when sending/receiving
     *        unicast messages over this network interface
     * @param yourBinder The binder object of the upper layer requesting the descriptor 
     *        (for checking that the upper layer has not died before releasing)
     * @param status The ErrorCode status object where the error and associated
     *        string is set, if any of the parameters are null or an error has 
     *        occurred
     * @return A non-null descriptor object is returned when everything goes well 
     *         and a null descriptor object is returned when an error has occurred
     *         and the status object has been initialized.
     *         <p>
     *         Specific success error codes are:
     *         0: SUCCESS: Descriptor successfully returned
     *         <p>
     *         Specific errors are
     *         -1: ERROR: Unknown exception
     *         1: ERROR: Invalid parameters, stopped component or exception/error
     *            in fwding layer
     */
    public Descriptor getDescriptor(String upperLayerID, String myAddress,
        IBinder yourBinder, ErrorCode status)
    {
        Descriptor descriptor = null;
        
        //The status object cannot be null
        if (status == null)
        {
            // With no status object there is nowhere to report an error, so this is the only case
            // in which the method throws to the caller.
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Check if upper layer was NULL
        if (upperLayerID == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Upper layer ID cannot be null");
            return descriptor;
        }
        
        //Check if myAddress was NULL
        if (myAddress == null)
        {
            status.setErrorCode(1);
            status.setErrorString("User address cannot be null");
            return descriptor;
        }
        
        //Check if binder was NULL
        if (yourBinder == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Binder cannot be null");
            return descriptor;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.getDescriptor(): Obtaining stub lock...");
        // The argument checks above need no lock. Everything that reads the fields runs under the
        // stub's monitor, the same one held by discard() and the death callbacks, so no map is
        // used after discard() has nulled it.
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return descriptor;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.getDescriptor(): Obtained stub lock");
                
            try
            {
                //Obtain descriptor from fwd layer implementation
                descriptor = fwdLayer.getDescriptor(upperLayerID, myAddress);
                
                //Map descriptor to death listener
                DescriptorDeathListener deathListener = 
                    new DescriptorDeathListener(descriptor, yourBinder);
                // If linkToDeath throws, the descriptor just obtained is released in the
                // implementation, so nothing is left holding it. The rethrown RemoteException
                // lands in the generic catch and yields code -1. The maps are written only after
                // the link succeeds, so a failure leaves no entry in them.
                try
                {
                    //This throws an exception if binder is already dead
                    yourBinder.linkToDeath(deathListener, 0);
                }
                catch (Exception e)
                {
                    //Binder is already dead... remove memory used by descriptor!
                    try { fwdLayer.releaseDescriptor(descriptor); } 
                    catch (Exception e2) {} //ignore exceptions
                    //throw exception for translation
                    throw e;
                }
                //Store mapping between descriptor and listener. A descriptor the implementation
                //gives out again is unlinked from its older binder and keeps its listener list.
                DescriptorDeathListener oldDeathListener =
                    descriptorToDeathMap.put(descriptor, deathListener);
                if (oldDeathListener != null)
                {
                    try { oldDeathListener.getBinder().unlinkToDeath(oldDeathListener, 0); }
                    catch (Exception e) {}
                }
                //Map descriptor to empty list
                List<MessageAidlListener> messageListenerList = 
                    new LinkedList<MessageAidlListener>();
                // This entry, even with an empty list, marks the descriptor as issued by this
                // stub. addMessageListener() and removeMessageListener() answer "Descriptor does
                // not exist" when it is missing.
                descriptorToMessageListenerMap.putIfAbsent(descriptor, messageListenerList);
                
                //Successful
                status.setErrorCode(0);                
                Log.d("DtnMiddleware", "FwdLayerStub.getDescriptor(): Obtained descriptor");
                return descriptor;
            }
            catch (ForwardingLayerException e)
            {
                // A ForwardingLayerException from the implementation maps to code 1. Anything
                // else, including a RemoteException from linkToDeath, maps to -1. The exception
                // text goes into the status string.
                translateException(e, status, 1, 
                        "getDescriptor(): Fwding layer error while getting descriptor");
                return null;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "getDescriptor(): Unknown problem while getting descriptor");
                return null;
            }            
        } //synchronized block
    }    

    /**
     * AIDL interface method for releaseDescriptor. This is called by any client over
     * the binder interface to release a descriptor that a Fwding Layer had 
     * previously provided to it. 
     * The method delegates the call to the underlying fwd layer implementation
     * in addition to adding additional checks (like non-null for descriptor). 
     * The method also adds additional errorCode and error strings into the status
     * object.
     * <p>
     * @param descriptor The descriptor of the upper layer that is being released
     * @param status The ErrorCode status object where the error and associated
     *        string is set, if any of the parameters are null or an error has 
     *        occurred
     * <p>
     * Specific success error codes are:
     * 0: SUCCESS: Descriptor successfully released
     * <p>
     * Specific errors are
     * -1: ERROR: Unknown exception
     * 1: ERROR: Invalid parameters, stopped component or exception/error
     *    in fwding layer
     */
    public void releaseDescriptor(Descriptor descriptor, ErrorCode status)
    {
        //Status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Checks if descriptor is NULL
        if (descriptor == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Descriptor cannot be null");
            return;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.releaseDescriptor(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.releaseDescriptor(): Obtained stub lock");
            
            try
            {
                //Remove descriptor from map
                DescriptorDeathListener deathListener = 
                    descriptorToDeathMap.get(descriptor);
                
                // A descriptor unknown to the stub skips the bookkeeping; that covers one never
                // issued here and one already released by its binder's death. It is still passed
                // to the implementation's releaseDescriptor(), whose outcome then sets the status.
                if (deathListener != null)
                {
                    //Ignore return values
                    try { deathListener.getBinder().
                        unlinkToDeath(deathListener, 0); }
                    catch (Exception e) {}
                    
                    //clear internal structures as well
                    descriptorToDeathMap.remove(descriptor);
                    //List of message listeners that were associated with this descriptor
                    List<MessageAidlListener> messageListenerList = 
                        descriptorToMessageListenerMap.remove(descriptor);                    

                    //De-register all message listeners associated with this descriptor
                    Iterator<MessageAidlListener> messageListenerIterator 
                        = messageListenerList.iterator();
                    // Each AIDL listener on this descriptor loses one count. For example, a
                    // listener added on descriptors A and B has count 2. Releasing A leaves 1 and
                    // keeps its death link; releasing B then reaches 0, which drops the mapping
                    // and unlinks it.
                    while (messageListenerIterator.hasNext())
                    {
                        MessageAidlListener aidlListener
                            = messageListenerIterator.next();
                        MessageListenerImpl normalListener = 
                            messageListenerMap.get(aidlListener);
                        //remove descriptor
                        //The internal data structures for the fwding layer impl
                        //are cleaned up by the implementation's release descriptor
                        normalListener.removeDescriptorFromList(descriptor);
                        
                        //Lower the count and unregister it as necessary
                        if (normalListener.decreaseCount() == 0)
                        {
                            //Remove from our list of mappings now
                            messageListenerMap.remove(aidlListener);
                            //Unregister death recipient (ignore return value)
                            try { aidlListener.asBinder().
                                unlinkToDeath(normalListener, 0); }
                            catch (Exception e) {}
                        }
                    }
                }
                
                //Now release the descriptor in the fwding layer implementation
                fwdLayer.releaseDescriptor(descriptor);
                
                //Successful
                status.setErrorCode(0);
                Log.d("DtnMiddleware", "FwdLayerStub.releaseDescriptor(): Released descriptor");
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "releaseDescriptor(): Fwding layer error while releasing descriptor");
                return;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "releaseDescriptor(): Unknown problem while releasing descriptor");
                return;
            }            
        } //synchronized block
    }

    /**
     * AIDL interface method for getMyAddress(). This is called by any client over
     * the binder interface to obtain the address that the fwding layer was using
     * to send messages from the passed in descriptor.
     * The method delegates the call to the underlying fwd layer implementation
     * in addition to adding additional checks (like non-null for descriptor). 
     * The method also adds additional errorCode and error strings into the status
     * object.
     * <p>
     * @param descriptor The descriptor of the upper layer for which the address
     *        is being obtained
     * @param status The ErrorCode status object where the error and associated
     *        string is set, if any of the parameters are null or an error has 
     *        occurred
     * @return The address is returned when everything goes well 
     *         and a null address is returned when an error has occurred
     *         and the status object has been initialized.
     *         <p>
     *         Specific success error codes are:
     *         0: SUCCESS: Address successfully returned
     *         <p>
     *         Specific errors are
     *         -1: ERROR: Unknown exception
     *         1: ERROR: Invalid parameters, stopped component or exception/error
     *            in fwding layer
     */
    public String getMyAddress(Descriptor descriptor, ErrorCode status)
    {
        String myAddress = null;

        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }

        //Check if descriptor is NULL
        if (descriptor == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Descriptor cannot be null");
            return myAddress;
        }

        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.getMyAddress(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return myAddress;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.getMyAddress(): Obtained stub lock");
            
            try
            {
                //Obtain address from fwd layer impl
                myAddress = fwdLayer.getMyAddress(descriptor);
                //Successful            
                status.setErrorCode(0);
                Log.d("DtnMiddleware", "FwdLayerStub.getMyAddress(): Got address");
                return myAddress;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "getMyAddress(): Fwding layer error while getting address");
                return null;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "getMyAddress(): Unknown problem while getting address");
                return null;
            }            
        } //synchronized block
    }

    /**
     * AIDL interface method for setBroadcastAddress. This is called by any client over
     * the binder interface to set the broadcast address for the given upper layer.
     * The given address can be <code>null</code>. In that case, the old broadcast
     * address information (if any) is cleared from the Fwding Layer
     * The method delegates the call to the underlying fwd layer implementation
     * in addition to adding additional checks (e.g. upper layer as non-null) 
     * <p>
     * @param upperLayerID The String upper layer ID, whose broadcast address 
     *        is being set
     * @param broadcastAddress The address to be used in broadcasts.
     *        This can be NULL to indicate that this broadcast address must be cleared
     *        for the given upper layer.
     * @param yourBinder The binder object of the upper layer setting the address
     *        (the address is cleared when this binder dies)
     * @param status The ErrorCode status object where the error and associated
     *        string is set, if any of the parameters are null or an error has 
     *        occurred
     * <p>
     * Specific success error codes are:
     * 0: SUCCESS: Broadcast address successfully set
     * <p>
     * Specific errors are
     * -1: ERROR: Unknown exception
     * 1: ERROR: Invalid parameters, stopped component or exception/error
     *    in fwding layer
     */
    public void setBroadcastAddress(String upperLayerID, String broadcastAddress,
        IBinder yourBinder, ErrorCode status)    
    {
        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Check if upperLayerID is null
        if (upperLayerID == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Upper layer ID cannot be null");
            return;
        }

        //Check if binder was NULL
        if (yourBinder == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Binder cannot be null");
            return;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.setBroadcastAddress(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.setBroadcastAddress(): Obtained stub lock");

            //Set broadcast address in the fwd layer impl
            try
            {
                // Clearing removes and unlinks the old death listener first, so the old binder's
                // later death can no longer trigger another clear for this upper layer.
                if (broadcastAddress == null)
                {
                    //Obtain existing mapping from upper layer ID to listener
                    BroadcastAddressDeathListener deathListener =
                        upperLayerToDeathMap.get(upperLayerID);
                    if (deathListener != null)
                    {
                        //If there was an existing entry, remove the mapping and 
                        //unlink from listener. Ignore return value here.
                        try { deathListener.getBinder().
                            unlinkToDeath(deathListener, 0); }
                        catch (Exception e) {}
                        
                        upperLayerToDeathMap.remove(upperLayerID);
                    }       
                } //if (broadcastAddress == null)
                
                //First try to set broadcast address in the fwd layer impl
                this.fwdLayer.setBroadcastAddress(upperLayerID, broadcastAddress);

                //If setting broadcast address was successful and it is not null,
                //track it in our internal tables
                if (broadcastAddress != null)
                {                
                    //Map upper layer ID to death listener into our internal tables                
                    BroadcastAddressDeathListener deathListener = 
                        new BroadcastAddressDeathListener(upperLayerID, yourBinder);
                    // The link is made only after the implementation has accepted the address. If
                    // the binder is already dead, the address is cleared again in the
                    // implementation, and the rethrown exception yields code -1 with no map entry
                    // stored.
                    try
                    {
                        //This throws an exception if the binder is already dead
                        yourBinder.linkToDeath(deathListener, 0);
                    }
                    catch (Exception e)
                    {
                        //Binder is already dead. Remove memory used by broadcast address!
                        try { this.fwdLayer.setBroadcastAddress(upperLayerID, null); }
                        catch (Exception e2) {} //ignore exceptions
                        //Throw exception up for translation
                        throw e;
                    }
                    //Store mapping between upper layer and listener, unlinking the one it replaces
                    BroadcastAddressDeathListener oldDeathListener =
                        upperLayerToDeathMap.put(upperLayerID, deathListener);
                    if (oldDeathListener != null)
                    {
                        try { oldDeathListener.getBinder().unlinkToDeath(oldDeathListener, 0); }
                        catch (Exception e) {}
                    }
                } //if (broadcastAddress != null)
                
                //Successful (both when a broadcast address in the fwd impl is
                //to be set and when it is to be cleared)
                status.setErrorCode(0);
                Log.d("DtnMiddleware", "FwdLayerStub.setBroadcastAddress(): Set broadcast address");
                return;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "setBroadcastAddress(): Fwding layer error while setting " +
                    "broadcast address");
                return;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "setBroadcastAddress(): Unknown problem while setting " +
                    "broadcast address");
                return;
            }            
        } //synchronized block
    }

    /**
     * AIDL interface method for getBroadcastAddress. This is called by any client over
     * the binder interface to obtain the broadcast address for the given upper layer.
     * The method delegates the call to the underlying fwd layer implementation
     * in addition to adding additional checks (like non-null for upperLayerID). 
     * The method also adds additional errorCode and error strings into the status
     * object.
     * <p>
     * @param upperLayerID The String upper layer ID, for which its broadcast address 
     *        is being obtained
     * @param status The ErrorCode status object where the error and associated
     *        string is set, if any of the parameters are null or an error has 
     *        occurred
     * @return The broadcast address from the fwd layer implementation when
     *         everything goes well and a null address is returned when an error
     *         has occurred and the status object has been initialized.
     *         <p>
     *         Specific success error codes are:
     *         0: SUCCESS: Broadcast address successfully returned
     *         <p>
     *         Specific errors are
     *         -1: ERROR: Unknown exception
     *         1: ERROR: Invalid parameters, stopped component or exception/error
     *            in fwding layer
     */
    public String getBroadcastAddress(String upperLayerID, ErrorCode status)
    {
        String broadcastAddress = null;
        
        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }

        //Check if upper layer was NULL
        if (upperLayerID == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Upper layer ID cannot be null");
            return broadcastAddress;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.getBroadcastAddress(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return broadcastAddress;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.getBroadcastAddress(): Obtained stub lock");
            
            try
            {
                //Get broadcast address from fwd layer impl
                broadcastAddress = this.fwdLayer.getBroadcastAddress(upperLayerID);
                // A null address from the implementation is also returned with code 0. Callers
                // therefore tell failure from absence by the code, not by the value.
                status.setErrorCode(0);
                return broadcastAddress;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "getBroadcastAddress(): Fwding layer error while getting address");
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "getBroadcastAddress(): Unknown problem while getting address");
            }
            Log.d("DtnMiddleware", "FwdLayerStub.getBroadcastAddress(): Got broadcast address");
            return null;
        }
    }

    /**
     * AIDL interface method for sendMessage(). This is called by any client over
     * the binder interface to send a message through the Fwding Layer.
     * The method adds additional checks (descriptor, message or destination is null)
     * to the fwding layer implementation. The method also adds additional errorCode 
     * and error strings into the status object.
     * <p>
     * @param descriptor The descriptor handle for the upper layer that sent this message
     * @param message The message to be sent out
     * @param destination The destination address to where the message is to be sent
     * @param parameters The parameters passed to configure the message
     * @param status The ErrorCode status object where the error and associated
     *        string is set if any of the parameters are null or an error has 
     *        occurred
     * <p>
     * Specific success error codes are:
     * 0: SUCCESS: Message was successfully sent 
     * <p>
     * Specific errors are
     * -1: ERROR: Unknown exception
     * 1: ERROR: Invalid parameters, stopped component or exception/error
     *    in fwding layer
     */
    public void sendMessage(Descriptor descriptor, DtnMessage message, String destination,
        Bundle parameters, ErrorCode status)
    {
        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Check if descriptor is null
        if (descriptor == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Descriptor cannot be null");
            return;
        }
        
        //Check if message is null
        if (message == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Message cannot be null");
            return;
        }
        
        //Check if destination is null
        if (destination == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Destination address cannot be null");
            return;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.sendMessage(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            { 
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.sendMessage(): Obtained stub lock");
            
            try
            {
                //Convert bundle to map
                Map<String, String> parameterMap = null;
                // A null Bundle is passed on as a null map, not as an empty one.
                if (parameters != null)
                {
                    parameterMap = new HashMap<String, String>();
                    convertBundleToMap(parameters, parameterMap);
                }
                
                //Send message out
                fwdLayer.sendMessage(descriptor, message, destination, parameterMap);
                status.setErrorCode(0);
                Log.d("DtnMiddleware", "FwdLayerStub.sendMessage(): Sent message successfully");
                return;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "sendMessage(): Fwding layer error while sending message");
                return;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "sendMessage(): Unknown problem while sending message");
                return;
            }            
        }
    }

    /**
     * AIDL interface method for addMessageListener(). This is called by any client over
     * the binder interface to register a message listener over messages for the given
     * descriptor.
     * The method adds additional checks (descriptor or message listener is null)
     * to the fwding layer implementation. The method also adds additional errorCode 
     * and error strings into the status object.
     * <p>
     * @param descriptor The descriptor of the upper layer that will get messages
     * @param listener The message listener that will receive the messages
     * @param status The ErrorCode status object where the error and associated
     *        string is set if any of the parameters are null or an error has 
     *        occurred
     * <p>
     * Specific success error codes are:
     * 0: SUCCESS: Message listener was successfully added (or was already added)
     * <p>
     * Specific errors are
     * -1: ERROR: Unknown exception
     * 1: ERROR: Invalid parameters, stopped component, descriptor does not exist
     *    or exception/error in fwding layer
     */
    public void addMessageListener(Descriptor descriptor, MessageAidlListener listener,
        ErrorCode status)
    {
        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Check if descriptor is null
        if (descriptor == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Descriptor cannot be null");
            return;
        }
        
        //Check if listener is null
        if (listener == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Message listener cannot be null");
            return;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.addMessageListener(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            {
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.addMessageListener(): Obtained stub lock");
                
            try
            {
                //Check if listener is already registered before going to fwding
                //layer implementation
                //Obtain list of listeners for the given descriptor
                List<MessageAidlListener> messageListenerList = 
                    descriptorToMessageListenerMap.get(descriptor);
                // The descriptor must come from this stub's getDescriptor(). One that was
                // released, or lost to its binder's death, has no list here and is rejected with
                // code 1.
                if (messageListenerList == null)
                {
                    status.setErrorCode(1);
                    status.setErrorString("Descriptor does not exist");
                    return;
                }
                
                //Check if listener is already registered for this descriptor
                if (messageListenerList.contains(listener))
                {
                    //This listener has already been registered for this
                    //descriptor. Return success
                    status.setErrorCode(0);
                    // A repeated add for the same descriptor returns here without touching the
                    // count, so the count grows only once per distinct descriptor.
                    return;
                }
                //From here onwards listener does not exist in the list for the given descriptor
                
                //Obtain the message listener object for the given listener
                //If it is null, it means we have never encountered it and have to create it
                boolean freshObject = false;
                // There is one MessageListenerImpl per AIDL listener, shared by every descriptor
                // it is added on. The implementation therefore receives the same wrapper object
                // for each descriptor, and only one death link exists per listener binder.
                MessageListenerImpl normalListener = 
                    messageListenerMap.get(listener);
                if (normalListener == null)
                {
                    freshObject = true;
                    //Create a new "mapping" between the message listener and the aidl listener
                    normalListener = new MessageListenerImpl(listener);
                }
                
                //Add it to the fwding layer impl
                this.fwdLayer.addMessageListener(descriptor, normalListener);
                
                //If this is the first descriptor being added to this listener
                //we also need to register a death recipient
                if (freshObject)
                {
                    // The implementation registration comes before linkToDeath so that a dead
                    // binder can be rolled back by removing the registration again. The maps and
                    // counters are updated only after both steps succeed, so a failure leaves the
                    // stub's tables as they were.
                    try
                    {
                        //Register death recipient before going into map
                        listener.asBinder().linkToDeath(normalListener, 0);                
                    }
                    catch (Exception e)
                    {
                        //Remove internal usage of listener in the fwd layer impl
                        try { this.fwdLayer.removeMessageListener(descriptor,
                            normalListener); }
                        catch (Exception e2) {} //ignore any exceptions
                        //Re-throw exception
                        throw e;
                    }
                }
                
                //Add the listener to the list for this descriptor
                messageListenerList.add(listener);
                //Add this descriptor to internal list
                normalListener.addDescriptorToList(descriptor);
                //Increase listener counter
                normalListener.increaseCount();
                // For a fresh wrapper this put makes it visible to later calls and to discard().
                // For an existing one it only replaces the entry with the same object.
                messageListenerMap.put(listener, normalListener);
                
                //Successful
                status.setErrorCode(0);                
                Log.d("DtnMiddleware", "FwdLayerStub.addMessageListener(): Added listener");
                return;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "addMessageListener(): Fwding layer error while adding listener");
                return;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "addMessageListener(): Unknown problem while adding listener");
                return;
            }            
       } //synchronized block
    }

    /**
     * AIDL interface method for removeMessageListener(). This is called by any client over
     * the binder interface to de-register a message listener over messages for the given
     * descriptor.
     * The method adds additional checks (descriptor or message listener is null)
     * to the fwding layer implementation. The method also adds additional errorCode 
     * and error strings into the status object.
     * <p>
     * @param descriptor The descriptor of the upper layer that will get messages
     * @param listener The message listener that should stop receiving the messages
     * @param status The ErrorCode status object where the error and associated
     *        string is set if any of the parameters are null or an error has 
     *        occurred
     * <p>
     * Specific success error codes are:
     * 0: SUCCESS: Message listener was successfully removed (or was not registered)
     * <p>
     * Specific errors are
     * -1: ERROR: Unknown exception
     * 1: ERROR: Invalid parameters, stopped component, descriptor does not exist
     *    or exception/error in fwding layer
     */
    public void removeMessageListener(Descriptor descriptor,
        MessageAidlListener listener, ErrorCode status)
    {
        //The status object cannot be null
        if (status == null)
        {
            throw new NullPointerException("Status object cannot be null");
        }
        
        //Check if descriptor is null
        if (descriptor == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Descriptor cannot be null");
            return;
        }

        //Check if listener is null
        if (listener == null)
        {
            status.setErrorCode(1);
            status.setErrorString("Message listener cannot be null");
            return;
        }
        
        //Obtain monitor lock for stub so that we do not run concurrently with discard()
        Log.d("DtnMiddleware", "FwdLayerStub.removeMessageListener(): Obtaining stub lock...");
        synchronized (this)
        {
            //Return if we are no longer in running state
            if (serviceRegistration == null) 
            {
                status.setErrorCode(1);
                status.setErrorString("Fwding Layer component has been stopped");
                return;
            }
            Log.d("DtnMiddleware", "FwdLayerStub.removeMessageListener(): Obtained stub lock...");
            
            // The stub's tables are updated before the implementation call at the end. So when the
            // implementation throws a ForwardingLayerException, the error is reported with the
            // listener already gone from the stub's tables and, at count zero, already unlinked.
            try
            {
                //Check if listener is registered before going to fwding
                //layer implementation
                //Obtain list of listeners for the given descriptor
                List<MessageAidlListener> messageListenerList = 
                    descriptorToMessageListenerMap.get(descriptor);
                if (messageListenerList == null)
                {
                    status.setErrorCode(1);
                    status.setErrorString("Descriptor does not exist");
                    return;
                }
                
                //Check if listener is already unregistered.
                //This could happen if the listener was removed due to death of the binder
                if (!(messageListenerList.contains(listener)))
                {
                    //List does not contain this listener. This listener was 
                    //already removed . Return success
                    status.setErrorCode(0);
                    // A listener whose binder died was already taken out of this list by
                    // MessageListenerImpl.binderDied(), so a later remove reports success.
                    return;
                }
                //From here onwards, listener exists in our internal list for this descriptor
                //Obtain the normal listener for the given aidl listener
                MessageListenerImpl normalListener = messageListenerMap.get(listener);
                
                //Remove mapping from internal list
                messageListenerList.remove(listener);
                //Remove descriptor from it
                normalListener.removeDescriptorFromList(descriptor);
                
                //Reduce listener counter
                if ((normalListener.decreaseCount()) == 0)
                {
                    //Remove mapping and un-register death recipient from listener
                    messageListenerMap.remove(listener);
                    //Ignore any return values
                    try { listener.asBinder().unlinkToDeath(normalListener, 0); } 
                    catch (Exception e) {}
                }
                
                //Lastly, de-register from the underlying fwding layer
                this.fwdLayer.removeMessageListener(descriptor, normalListener);
                
                //Successful
                status.setErrorCode(0);                
                Log.d("DtnMiddleware", "FwdLayerStub.removeMessageListener(): Removed listener");
                return;
            }
            catch (ForwardingLayerException e)
            {
                translateException(e, status, 1, 
                    "removeMessageListener(): Fwding layer error while removing listener");
                return;
            }
            catch (Exception e)
            {
                translateException(e, status, -1, 
                    "removeMessageListener(): Unknown problem while removing listener");
                return;
            }            
        } //synchronized block
    }
 
    /**
     * The Forwarding Layer implementation to which the requests are delegated
     */
    private ForwardingLayerInterface fwdLayer = null;
    
    /**
     * The component context used to register services and middleware listeners
     */
    private ComponentContext context = null;
    
    /**
     * The service registration object. This is used to unregister the
     * service from the framework upon discard (and to check whether the stub
     * is still running)
     */
    private ServiceRegistration serviceRegistration = null;
    
    /**
     * The properties of the service being registered
     */
    private Dictionary properties = null;

    /**
     * A listener registered with the middleware, which discards this stub on
     * the corresponding middleware event
     */
    private MiddlewareListener middlewareListener = null;

    /**
     * Mapping between descriptors into the fwding layer impl and their death-listeners
     */
    private Map<Descriptor, DescriptorDeathListener> descriptorToDeathMap;

    /**
     * Mapping between upper layer ID and their broadcast address death-listeners
     */
    private Map<String, BroadcastAddressDeathListener> upperLayerToDeathMap;

    /**
     * Mapping between descriptors into the fwding layer impl and their message listeners
     */
    private Map<Descriptor, List<MessageAidlListener>> descriptorToMessageListenerMap;

    /**
     * Mapping between MessageAidlListeners and their MessageListeners
     */
    private Map<MessageAidlListener, MessageListenerImpl> messageListenerMap;
    
    /**
     * Inner class that is the implementation of the MessageListener interface 
     * used locally... it wraps the aidlListener
     */
    private class MessageListenerImpl implements MessageListener,
        IBinder.DeathRecipient
    {
        /**
         * listener is the remote callback. descriptorList holds the descriptors this wrapper was
         * added on; binderDied() uses it to deregister the wrapper from each of them.
         */
        private MessageAidlListener listener;
        private List<Descriptor> descriptorList;
        /**
         * count is the number of descriptors this wrapper is added on through the stub. When it
         * reaches zero, the caller drops the mapping and unlinks the death recipient.
         */
        private int count;
        
        /**
         * count starts at 0. addMessageListener() raises it only after the implementation
         * registration and the death link have both succeeded.
         */
        public MessageListenerImpl(MessageAidlListener listener)
        {
            this.listener = listener;
            this.descriptorList = new LinkedList<Descriptor>();
            this.count = 0;
        }
        
        public void addDescriptorToList(Descriptor descriptor)
        {
            this.descriptorList.add(descriptor);
        }
        
        public void removeDescriptorFromList(Descriptor descriptor)
        {
            this.descriptorList.remove(descriptor);
        }
        
        public int increaseCount() { return ++this.count; }
        
        /**
         * Because of the clamp at zero, a surplus call returns 0 again. A caller testing for zero
         * would then repeat its cleanup rather than see a negative count.
         */
        public int decreaseCount() 
        { 
            //Make sure the count does not go below zero
            if (this.count == 0) { return 0; }
            return --this.count;
        }
        
        /**
         * Exceptions from the remote listener, such as one whose process has died, are logged and
         * swallowed here so delivery in the forwarding layer carries on. Errors are not caught.
         */
        public void onMessageReceived(String source, String destination, DtnMessage message)
        {
            try
            {
                this.listener.onMessageReceived(source, destination, message);
            }
            catch (Exception e)
            {
                Log.e("DtnMiddleware", "ForwardingLayerStub: Message listener threw " +
                	"exception", e);
            }
        }
        
        /**
         * This is called when the binder dies
         * @see android.os.IBinder.DeathRecipient#binderDied()
         */
        public void binderDied()
        {
            //Acquire monitor lock for stub (because this method can be accessed by 
            //binder threads concurrently with the stub methods)
            synchronized (ForwardingLayerStub.this)
            {
                //Return if discard() already ran
                if (serviceRegistration == null) { return; }
                
                // The wrapper is removed from messageListenerMap before the per-descriptor loop,
                // so later add or remove calls no longer find it through the stub's tables.
                try
                {            
                    //Remove the listener from our interface list ourselves
                    //plus call fwding layer implementation for each of the 
                    //descriptors that have a mapping to this listener
                    messageListenerMap.remove(listener);
                    Iterator<Descriptor> descriptorIterator = descriptorList.iterator();
                    while (descriptorIterator.hasNext())
                    {
                        Descriptor descriptor = descriptorIterator.next();
                        List<MessageAidlListener> messageListenerList = 
                            descriptorToMessageListenerMap.get(descriptor);
                        // A descriptor released in the meantime has no list any more and is
                        // skipped. Each failure from the implementation is logged per descriptor,
                        // so the remaining descriptors are still processed.
                        if ((messageListenerList != null) 
                            && (messageListenerList.contains(listener)))
                        {
                            messageListenerList.remove(listener);
                            try
                            {
                                //Remove listener for each descriptor
                                ForwardingLayerStub.this.
                                    fwdLayer.removeMessageListener(descriptor, this);
                            }
                            catch (Exception e)
                            {
                                Log.e("DtnMiddleware", "binderDied(): Unable to " +
                                	"de-register message listener", e);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("DtnMiddleware", "binderDied(): Unexpected error while " +
                    	"de-registering message listeners", e);
                }
            } //synchronized block
        }        
    }
    
    /**
     * Inner class that is the implementation of the DeathRecipient interface 
     * used to listen for binders that get disconnected. This class is used
     * to release the descriptors of upper layers whose binder has died.
     */
    private class DescriptorDeathListener implements IBinder.DeathRecipient
    {
        //This is used to clean up the internal structures when the binder dies
        private Descriptor descriptor;
        //The binder this listener is linked to
        private IBinder binder;
        
        /**
         * The binder is kept because unlinkToDeath must be called on the same binder this
         * recipient was linked to, in discard(), in releaseDescriptor() and in a repeated
         * getDescriptor().
         */
        public DescriptorDeathListener(Descriptor descriptor, IBinder binder)
        {
            this.descriptor = descriptor;
            this.binder = binder;
        }
        
        public IBinder getBinder() { return this.binder; }
        
        public void binderDied()
        {
            //Acquire monitor lock for stub (because this method can be accessed by 
            //binder threads concurrently with the stub methods)
            synchronized (ForwardingLayerStub.this)
            {
                //Return if discard() already ran
                if (serviceRegistration == null) { return; }

                // This does the same release as releaseDescriptor(), triggered by the client's
                // death instead: stub tables first, then the implementation. Errors are only
                // logged, since there is no caller to report them to.
                try
                {
                    //Remove from our internal structures
                    descriptorToDeathMap.remove(this.descriptor);
                    List<MessageAidlListener> listenerList =
                        descriptorToMessageListenerMap.remove(this.descriptor);
                    //remove it from all our singleton listener objects
                    if (listenerList != null)
                    {
                        //Process each individual listener
                        Iterator<MessageAidlListener> iterator = listenerList.iterator();
                        while (iterator.hasNext())
                        {                    
                            // Lowering the count follows the same rule as in releaseDescriptor():
                            // at zero the wrapper's mapping and its death link go away.
                            MessageListenerImpl normalListener =
                                messageListenerMap.get(iterator.next());
                            //Lower count as listener no longer has to handle descriptor
                            //If count is now zero, discard all permanently
                            if (normalListener.decreaseCount() == 0)
                            {
                                //Remove from our mapping
                                messageListenerMap.remove(normalListener.listener);
                                //Unregister death recipient for listener that has descriptor
                                //(ignore return value)
                                try { normalListener.listener.asBinder().
                                    unlinkToDeath(normalListener, 0); }
                                catch (Exception e) {}
                            }
                        }
                    }
                    
                    //Release this descriptor in the fwding layer implementation
                    fwdLayer.releaseDescriptor(descriptor);
                }
                catch (Exception e)
                {
                    Log.e("DtnMiddleware", "binderDied(): Unable to release descriptor", e);
                }
            }
        }
    }
    
    /**
     * Inner class that is the implementation of the DeathRecipient interface 
     * used to listen for binders that get disconnected. This class is used
     * to track upper layers that have a broadcast address, in case their
     * broadcast address entry has to be removed after the binder dies.
     */
    private class BroadcastAddressDeathListener implements IBinder.DeathRecipient
    {
        //This is used to clean up the internal structures when the binder dies
        private String upperLayerID;
        //The binder this listener is linked to
        private IBinder binder;
        
        /**
         * The binder is kept so that discard() and a later setBroadcastAddress() can unlink
         * this recipient from the binder it was linked to.
         */
        public BroadcastAddressDeathListener(String upperLayerID, IBinder binder)
        {
            this.upperLayerID = upperLayerID;
            this.binder = binder;
        }
        
        public IBinder getBinder() { return this.binder; }
        
        public void binderDied()
        {
            //Acquire monitor lock for stub (because this method can be accessed by 
            //binder threads concurrently with the stub methods)
            synchronized (ForwardingLayerStub.this)
            {
                //Return if discard() already ran
                if (serviceRegistration == null) { return; }

                // The map entry is removed before the implementation call, so even if clearing the
                // address fails (which is only logged) the entry is gone.
                try
                {
                    //Remove from our internal structures
                    upperLayerToDeathMap.remove(this.upperLayerID);
                    //Clear broadcast address in the fwding layer implementation
                    fwdLayer.setBroadcastAddress(this.upperLayerID, null);
                }
                catch (Exception e)
                {
                    Log.e("DtnMiddleware", "binderDied(): Unable to release broadcast address", e);
                }
            }
        }
    }
    
    
    /**
     * This class allows the fwding layer stub to receive middleware events.
     * On event type 2 the stub is discarded, so that its references are
     * cleared and the resources can be freed.
     */
    private class MiddlewareEventListener implements MiddlewareListener
    {
        /**
         * The stopped check below makes an event that arrives after discard() return without doing
         * anything.
         */
        public void onMiddlewareEvent(MiddlewareEvent event)
        {
            //Acquire monitor lock for stub so that other methods cannot
            //access any data structures that we might currently be cleaning up in 
            //this method
            synchronized (ForwardingLayerStub.this)
            {
                //Return if we already ran discard().
                //In case of a double stop request, we therefore do not have an exception here.
                if (serviceRegistration == null) { return; }
                
                try
                {
                    // Event type 2 is the only event acted on; every other type is ignored.
                    // discard() takes the same monitor again, which Java allows because monitors
                    // are re-entrant, so the call does not deadlock on the lock held here.
                    if (event.getEventType() == 2)
                    {
                        //call discard() method
                        discard();
                    }
                }
                catch (Exception e)
                {
                    Log.e("DtnMiddleware", "onMiddlewareEvent(): Unable to process event", e);
                }
            } //synchronized block
        }
    }

    /**
     * Converts the given Bundle into a string->string Map
     */
    private void convertBundleToMap(Bundle bundle, Map<String, String> map)
    {
        // The caller's map is filled in place, and keys are copied unchanged.
        Set<String> keyset = bundle.keySet();
        Iterator<String> iter = keyset.iterator();
        
        while (iter.hasNext())
        {
            String key = iter.next();
            // Bundle.getString() returns null for a value that is not a String, so such keys are
            // left out. For example, {"a": "1", "b": 2} becomes {"a": "1"}.
            String value = bundle.getString(key);
            if (value != null)
            {
                map.put(key, value);
            }
        }
    }
    
    /**
     * Method for filling out the status string from the given exception
     * and setting the error code as mentioned
     */
    private void translateException(Exception e, ErrorCode status, 
        int errorCode, String errorText)
    {
        //Log
        Log.e("DtnMiddleware", errorText, e);

        status.setErrorCode(errorCode);
        // Throwable.toString() already includes the message, so the string holds it twice. For
        // example, IllegalStateException("busy") gives "java.lang.IllegalStateException: busy:
        // busy", while an exception with no message gives just the class name.
        if (e.getMessage() != null)
        {
            status.setErrorString(e.toString() + ": " + e.getMessage());
        }
        else
        {
            status.setErrorString(e.toString());
        }
    }
    
    /**
     * Discards the stub when it is garbage collected
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // discard() returns at once if it already ran, so finalizing a stub after an explicit
            // discard() does nothing further.
            discard();
        }
        finally
        {
            super.finalize();
        }
    }

    //Specific to android to catch AIDL transaction exceptions
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
        throws RemoteException 
    {
        try 
        {
            // Only RuntimeExceptions are logged here. They are rethrown unchanged, so the Binder
            // base class handles them as it would without this override.
            return super.onTransact(code, data, reply, flags);
        }
        catch(RuntimeException e) 
        {
            //If an exception occurs, log it and re-throw it
            Log.e("DtnMiddleware", "onTransact(): Exception during AIDL IPC", e);
            throw e;
        }
    }

}
