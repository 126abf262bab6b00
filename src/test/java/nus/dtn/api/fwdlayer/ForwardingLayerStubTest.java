/*
 * Exercises ForwardingLayerStub through its Binder-facing methods, each of which reports its
 * outcome in an ErrorCode instead of throwing. The code is 0 on success and 1 for bad arguments,
 * unknown descriptors, layer errors and a stopped stub. Any other exception gives -1. MortalBinder
 * lets a test kill a client on demand, so the tests can check that a dead client's descriptors,
 * listeners and broadcast addresses leave the layer. RecordingListener plays a client's listener
 * and keeps each delivery as upper layer, source and text. layerOf builds dynamic layers that
 * force exceptions or capture the parameters a layer receives.
 */
package nus.dtn.api.fwdlayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.standin.LoopbackForwardingLayer;
import nus.dtn.standin.StandInMiddleware;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwardingLayerStubTest {

	/**
	 * Stubs are published under this interface name and looked up by it in the middleware.
	 */
	private static final String NAME = ForwardingLayerAidlInterface.class.getName();

	private final StandInMiddleware middleware = new StandInMiddleware();
	private final LoopbackForwardingLayer layer = new LoopbackForwardingLayer();
	/**
	 * Reused across calls whose outcome the test checks only at the end. assertStatus makes a
	 * fresh one when a single call's code matters.
	 */
	private final ErrorCode status = new ErrorCode();

	/** A client binder whose death the test decides (Robolectric's binders never die). */
	private static class MortalBinder extends Binder {
		final List<DeathRecipient> recipients = new ArrayList<DeathRecipient>();

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags) {
			recipients.add(recipient);
		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
			// Returns whether the recipient was linked, like the framework method it overrides.
			return recipients.remove(recipient);
		}

		void die() {
			// Iterates over a copy because a recipient may unlink itself while it is notified,
			// which would change the list during the loop.
			for (DeathRecipient recipient : new ArrayList<DeathRecipient>(recipients))
				recipient.binderDied();
		}
	}

	/** A client's message listener, on a binder of its own. */
	private static class RecordingListener implements MessageAidlListener {
		/**
		 * The stub links death to this binder, so a test can count the recipients.
		 */
		final MortalBinder binder = new MortalBinder();
		final List<String> received = new ArrayList<String>();

		public IBinder asBinder() {
			return binder;
		}

		public void onMessageReceived(String upperLayerId, String sourceAddress,
				DtnMessage message) {
			received.add(upperLayerId + "/" + sourceAddress + ": "
					+ new String(message.getContent(), UTF_8));
		}
	}

	private ForwardingLayerStub publish(ForwardingLayerInterface fwdLayer)
			throws ForwardingLayerException {
		return new ForwardingLayerStub(middleware.installComponent("fwd.jar"), fwdLayer);
	}

	/** A forwarding layer whose every call the handler answers. */
	private static ForwardingLayerInterface layerOf(InvocationHandler handler) {
		return (ForwardingLayerInterface) java.lang.reflect.Proxy.newProxyInstance(
				ForwardingLayerInterface.class.getClassLoader(),
				new Class<?>[] {ForwardingLayerInterface.class}, handler);
	}

	private static DtnMessage message(String content) {
		return new DtnMessage(content.getBytes(UTF_8));
	}

	/**
	 * Runs one call on a fresh status, and on failure shows the error string.
	 */
	private static void assertStatus(int expected, Consumer<ErrorCode> call) {
		ErrorCode status = new ErrorCode();
		call.accept(status);
		assertEquals(status.errorString(), expected, status.errorCode());
	}

	// Job 8
	@Test
	public void publishesWithOrWithoutConfigurationAndStopsOnDiscardOrMiddlewareStop()
			throws Exception {
		ForwardingLayerStub plain = publish(layer);
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("configName", "fast");
		ForwardingLayerStub configured = new ForwardingLayerStub(
				middleware.installComponent("fast.jar"), new LoopbackForwardingLayer(),
				new ComponentConfiguration(properties));
		Binder client = new Binder();
		// An unfiltered lookup finds plain, and the filter (configName=fast) finds configured. The
		// binder returned is the stub object itself.
		assertSame(plain, middleware.getInterface(NAME, null, client).getBinder());
		assertSame(configured,
				middleware.getInterface(NAME, "(configName=fast)", client).getBinder());

		// After discard, plain is no longer offered and answers with status 1, while configured
		// stays published.
		plain.discard();
		assertSame(configured, middleware.getInterface(NAME, null, client).getBinder());
		assertStatus(1, s -> plain.getBroadcastAddress("chat", s));
		// Stopping the middleware withdraws every interface and stops the remaining stub too.
		middleware.stop();
		assertNull(middleware.getInterface(NAME, null, client));
		assertStatus(1, s -> configured.getBroadcastAddress("chat", s));
	}

	@Test
	public void answersEveryCallWithAStatusAndDeliversToAidlListeners() throws Exception {
		ForwardingLayerStub stub = publish(layer);
		// Each call passes a client binder, which ties what the call creates to that client's
		// life.
		Descriptor alice = stub.getDescriptor("chat", "alice", new Binder(), status);
		Descriptor bob = stub.getDescriptor("chat", "bob", new Binder(), status);
		assertEquals("alice", stub.getMyAddress(alice, status));
		RecordingListener listener = new RecordingListener();
		stub.addMessageListener(bob, listener, status);
		stub.setBroadcastAddress("chat", "all", new Binder(), status);
		assertEquals("all", stub.getBroadcastAddress("chat", status));

		// The direct send and the broadcast both reach bob's listener with alice as source. After
		// the removal, the third send records nothing.
		stub.sendMessage(alice, message("hi bob"), "bob", null, status);
		stub.sendMessage(alice, message("hi all"), "all", null, status);
		stub.removeMessageListener(bob, listener, status);
		stub.sendMessage(alice, message("unheard"), "bob", null, status);
		stub.releaseDescriptor(alice, status);
		assertEquals(0, status.errorCode());
		assertEquals(List.of("chat/alice: hi bob", "chat/alice: hi all"), listener.received);
	}

	// Job 9
	@Test
	public void aDeadClientLosesItsDescriptorsListenersAndBroadcastAddress() throws Exception {
		ForwardingLayerStub stub = publish(layer);
		MortalBinder client = new MortalBinder();
		Descriptor alice = stub.getDescriptor("chat", "alice", client, status);
		Descriptor bob = stub.getDescriptor("chat", "bob", new MortalBinder(), status);
		RecordingListener listener = new RecordingListener();
		stub.addMessageListener(bob, listener, status);
		stub.setBroadcastAddress("chat", "all", client, status);
		assertEquals(0, status.errorCode());

		// The listener's binder dies first, then alice's client, which also set the broadcast
		// address.
		listener.binder.die();
		client.die();
		// The layer itself has lost alice and the address, so cleanup reached the component, not
		// just the stub's tables.
		assertThrows(ForwardingLayerException.class, () -> layer.getMyAddress(alice));
		assertNull(layer.getBroadcastAddress("chat"));
		// bob's listener died with its binder, so this send records nothing.
		stub.sendMessage(bob, message("unheard"), "bob", null, status);
		assertTrue(listener.received.isEmpty());
		stub.discard();
	}

	@Test
	public void aDescriptorOrBroadcastAddressGivenAgainDiesOnlyWithItsNewestClient()
			throws Exception {
		ForwardingLayerStub stub = publish(layer);
		MortalBinder first = new MortalBinder();
		MortalBinder second = new MortalBinder();
		Descriptor alice = stub.getDescriptor("chat", "alice", first, status);
		// The second request for alice and the second broadcast address hand ownership to the
		// newer client.
		stub.getDescriptor("chat", "alice", second, status);
		stub.setBroadcastAddress("chat", "all", first, status);
		stub.setBroadcastAddress("chat", "everyone", second, status);

		// first's death changes nothing because second owns both now. Only second's death removes
		// alice and clears the address.
		first.die();
		assertEquals("alice", layer.getMyAddress(alice));
		assertEquals("everyone", layer.getBroadcastAddress("chat"));
		second.die();
		assertThrows(ForwardingLayerException.class, () -> layer.getMyAddress(alice));
		assertNull(layer.getBroadcastAddress("chat"));
		stub.discard();
	}

	// Rules the jobs rest on
	@Test
	public void aListenerOnTwoDescriptorsStaysLinkedUntilBothAreReleased() throws Exception {
		ForwardingLayerStub stub = publish(layer);
		Descriptor alice = stub.getDescriptor("chat", "alice", new Binder(), status);
		Descriptor bob = stub.getDescriptor("chat", "bob", new Binder(), status);
		RecordingListener listener = new RecordingListener();
		stub.addMessageListener(alice, listener, status);
		stub.addMessageListener(bob, listener, status);
		// The listener is added to bob twice. After alice's release one link remains, and none
		// after bob's, so links follow the descriptors that hold the listener, not the number of
		// adds.
		stub.addMessageListener(bob, listener, status);

		stub.releaseDescriptor(alice, status);
		assertEquals(1, listener.binder.recipients.size());
		stub.releaseDescriptor(bob, status);
		assertEquals(0, listener.binder.recipients.size());
		stub.discard();
	}

	@Test
	public void statusIsOneForBadArgumentsUnknownDescriptorsLayerErrorsAndAStoppedStub()
			throws Exception {
		ForwardingLayerStub stub = publish(layer);
		// d is valid, so each refused call that uses it fails on its other, null argument.
		Descriptor d = stub.getDescriptor("chat", "alice", new Binder(), status);
		Descriptor unknown = new Descriptor(0);
		RecordingListener l = new RecordingListener();
		DtnMessage m = message("m");
		Binder b = new Binder();
		List<Consumer<ErrorCode>> refused = List.of(
				s -> stub.getDescriptor(null, "a", b, s), s -> stub.getDescriptor("chat", null, b, s),
				s -> stub.getDescriptor("chat", "a", null, s), s -> stub.releaseDescriptor(null, s),
				s -> stub.getMyAddress(null, s), s -> stub.setBroadcastAddress(null, "all", b, s),
				s -> stub.setBroadcastAddress("chat", "all", null, s),
				s -> stub.getBroadcastAddress(null, s), s -> stub.sendMessage(null, m, "a", null, s),
				s -> stub.sendMessage(d, null, "a", null, s), s -> stub.sendMessage(d, m, null, null, s),
				s -> stub.addMessageListener(null, l, s), s -> stub.addMessageListener(d, null, s),
				s -> stub.removeMessageListener(null, l, s), s -> stub.removeMessageListener(d, null, s),
				s -> stub.addMessageListener(unknown, l, s),
				s -> stub.removeMessageListener(unknown, l, s),
				s -> stub.getMyAddress(unknown, s), s -> stub.releaseDescriptor(unknown, s),
				s -> stub.sendMessage(unknown, m, "a", null, s));
		for (Consumer<ErrorCode> call : refused)
			assertStatus(1, call);
		// A null status cannot receive the outcome, so this call throws NullPointerException
		// instead of reporting.
		assertThrows(NullPointerException.class, () -> stub.getMyAddress(d, null));

		stub.discard();
		assertStatus(1, s -> stub.getMyAddress(d, s));
	}

	@Test
	public void statusIsMinusOneForAnyOtherException() throws Exception {
		// Every method of this layer throws IllegalStateException, which the stub reports as -1,
		// not 1.
		ForwardingLayerStub stub = publish(layerOf((proxy, method, args) -> {
			throw new IllegalStateException("broken");
		}));
		assertStatus(-1, s -> stub.getDescriptor("chat", "alice", new Binder(), s));
		// Even for a code the stub never issued, the status is -1 here, because this layer throws
		// on every call.
		assertStatus(-1, s -> stub.sendMessage(new Descriptor(1), message("m"), "bob", null, s));
		stub.discard();
	}

	@Test
	public void parametersCrossAsABundleOfStringValues() throws Exception {
		List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
		// Records the map each sendMessage receives and answers every descriptor request with code
		// 7.
		ForwardingLayerStub stub = publish(layerOf((proxy, method, args) -> {
			if (method.getName().equals("getDescriptor"))
				return new Descriptor(7);
			if (method.getName().equals("sendMessage"))
				sent.add((Map<String, String>) args[3]);
			return null;
		}));
		// The proxy binds to this stub through the middleware, so its maps go through the bundle
		// conversion.
		ForwardingLayerProxy proxy = new ForwardingLayerProxy(middleware);
		Descriptor d = proxy.getDescriptor("chat", "alice");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ttl", "60");
		// The entry with a null value is expected to be dropped on the way, and a null map stays
		// null.
		parameters.put("unset", null);
		proxy.sendMessage(d, message("m"), "bob", parameters);
		proxy.sendMessage(d, message("m"), "bob", null);
		Bundle bundle = new Bundle();
		bundle.putString("ttl", "60");
		// A non-string value in a bundle sent straight to the stub is dropped too, leaving only
		// ttl.
		bundle.putInt("hops", 3);
		stub.sendMessage(d, message("m"), "bob", bundle, status);

		Map<String, String> ttl = Collections.singletonMap("ttl", "60");
		assertEquals(Arrays.asList(ttl, null, ttl), sent);
		proxy.discard();
		stub.discard();
	}
}
