/*
 * Exercises ForwardingLayerManager on its own, with no middleware. The manager maps (upper layer,
 * user) pairs to descriptors, descriptors to listener lists, and upper layers to broadcast
 * addresses. Each test builds state through addDescriptor and addMessageListener and reads it back
 * through the lookup methods. The tests also fix the rules the rest of the layer relies on. A
 * repeated pair is kept once, and a listener is held once per descriptor. Returned lists are
 * copies, unknown descriptors are refused, and null arguments throw NullPointerException. Every
 * call after discard throws IllegalStateException.
 */
package nus.dtn.api.fwdlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nus.dtn.util.Descriptor;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwardingLayerManagerTest {

	/**
	 * JUnit makes a new test instance per method, so each test starts with an empty manager.
	 */
	private final ForwardingLayerManager manager = new ForwardingLayerManager();
	/**
	 * Two distinct no-op lambdas, so list comparisons tell them apart by identity.
	 */
	private final MessageListener listener = (upperLayerId, sourceAddress, message) -> { };
	private final MessageListener other = (upperLayerId, sourceAddress, message) -> { };

	// Job 10
	@Test
	public void keepsDescriptorsUsersListenersAndBroadcastAddresses() throws Exception {
		// addDescriptor returns true for a new pair; a repeated pair returns false, as a later
		// test shows.
		assertTrue(manager.addDescriptor("chat", "alice"));
		assertTrue(manager.addDescriptor("chat", "bob"));
		Descriptor alice = manager.getDescriptor("chat", "alice");
		assertEquals("chat", manager.getUpperLayerID(alice));
		assertEquals("alice", manager.getUserName(alice));
		// The list is ordered, so the expectation also fixes that users come back in the order
		// they were added.
		assertEquals(List.of("alice", "bob"), manager.getUserList("chat"));
		assertTrue(manager.isUserOnThisPhone("bob", "chat"));
		manager.addMessageListener(alice, listener);
		assertEquals(List.of(listener), manager.getMessageListenerList(alice));
		assertEquals(List.of(listener), manager.getMessageListenerList("chat", "alice"));
		manager.setBroadcastAddress("chat", "all");
		assertEquals("all", manager.getBroadcastAddress("chat"));

		// Removing alice also drops her from the user list and drops her listeners. Removing code
		// 0, which was never issued, is expected to pass without throwing.
		manager.removeDescriptor(alice);
		manager.removeDescriptor(new Descriptor(0));
		assertNull(manager.getDescriptor("chat", "alice"));
		assertEquals(List.of("bob"), manager.getUserList("chat"));
		assertEquals(List.of(), manager.getMessageListenerList(alice));
		// Setting null clears the address, so the getter then returns null.
		manager.setBroadcastAddress("chat", null);
		assertNull(manager.getBroadcastAddress("chat"));
		manager.discard();
	}

	// Rules the jobs rest on
	@Test
	public void aRepeatedPairKeepsItsDescriptorAndListeners() throws Exception {
		manager.addDescriptor("chat", "alice");
		Descriptor alice = manager.getDescriptor("chat", "alice");
		manager.addMessageListener(alice, listener);
		// A repeat keeps the very same Descriptor object and its listeners instead of replacing
		// them.
		assertFalse(manager.addDescriptor("chat", "alice"));
		assertSame(alice, manager.getDescriptor("chat", "alice"));
		assertEquals(List.of(listener), manager.getMessageListenerList(alice));
		assertEquals(List.of("alice"), manager.getUserList("chat"));

		manager.addDescriptor("news", "alice");
		// The same user under another upper layer gets a different descriptor. Manager codes are
		// positive, unlike the negative codes the proxy hands out while no component is bound.
		assertNotEquals(alice, manager.getDescriptor("news", "alice"));
		assertTrue(alice.getDescriptor() > 0);
	}

	@Test
	public void aListenerIsHeldOncePerDescriptorAndOnlyForKnownDescriptors() throws Exception {
		manager.addDescriptor("chat", "alice");
		Descriptor alice = manager.getDescriptor("chat", "alice");
		manager.addMessageListener(alice, listener);
		// The second add of the same listener is ignored, and the second removal of other, already
		// gone, does not throw.
		manager.addMessageListener(alice, listener);
		manager.addMessageListener(alice, other);
		manager.removeMessageListener(alice, other);
		manager.removeMessageListener(alice, other);
		// The returned list is a copy, so clearing it leaves the manager's own list intact.
		List<MessageListener> copy = manager.getMessageListenerList(alice);
		copy.clear();
		assertEquals(List.of(listener), manager.getMessageListenerList(alice));
		// An unknown pair yields an empty list, not null or an exception.
		assertEquals(List.of(), manager.getMessageListenerList("chat", "bob"));

		// Code 0 was never issued, so both listener calls throw ForwardingLayerException, unlike
		// removeDescriptor above.
		Descriptor unknown = new Descriptor(0);
		assertThrows(ForwardingLayerException.class,
				() -> manager.addMessageListener(unknown, listener));
		assertThrows(ForwardingLayerException.class,
				() -> manager.removeMessageListener(unknown, listener));
	}

	@Test
	public void nullArgumentsAreRefusedAndADiscardedManagerAnswersNothing() {
		// d was never issued. The calls below that pass it with a null still expect
		// NullPointerException, so the null checks come first.
		Descriptor d = new Descriptor(1);
		List<ThrowingRunnable> refused = List.of(
				() -> manager.addDescriptor(null, "a"), () -> manager.addDescriptor("chat", null),
				() -> manager.getDescriptor(null, "a"), () -> manager.getDescriptor("chat", null),
				() -> manager.removeDescriptor(null), () -> manager.getUpperLayerID(null),
				() -> manager.getUserName(null), () -> manager.addMessageListener(null, listener),
				() -> manager.addMessageListener(d, null),
				() -> manager.removeMessageListener(null, listener),
				() -> manager.removeMessageListener(d, null),
				() -> manager.getMessageListenerList(null),
				() -> manager.getMessageListenerList(null, "a"),
				() -> manager.getMessageListenerList("chat", null),
				() -> manager.getUserList(null), () -> manager.isUserOnThisPhone("a", null),
				() -> manager.setBroadcastAddress(null, "all"),
				() -> manager.getBroadcastAddress(null));
		for (ThrowingRunnable call : refused)
			assertThrows(NullPointerException.class, call);

		manager.addDescriptor("chat", "alice");
		// Discarding twice must not throw. After that, every call throws IllegalStateException,
		// including calls on a pair that was present.
		manager.discard();
		manager.discard();
		List<ThrowingRunnable> afterDiscard = List.of(
				() -> manager.addDescriptor("chat", "a"), () -> manager.getDescriptor("chat", "a"),
				() -> manager.removeDescriptor(d), () -> manager.getUpperLayerID(d),
				() -> manager.getUserName(d), () -> manager.getDescriptorList(),
				() -> manager.addMessageListener(d, listener),
				() -> manager.removeMessageListener(d, listener),
				() -> manager.getMessageListenerList(d),
				() -> manager.getMessageListenerList("chat", "a"),
				() -> manager.getUserList("chat"), () -> manager.isUserOnThisPhone("a", "chat"),
				() -> manager.setBroadcastAddress("chat", "all"),
				() -> manager.getBroadcastAddress("chat"));
		for (ThrowingRunnable call : afterDiscard)
			assertThrows(IllegalStateException.class, call);
	}
}
