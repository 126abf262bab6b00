/*
 * Drives ForwardingLayerProxy against a StandInMiddleware that counts component loads, with
 * loopback layers published through ForwardingLayerStub. Tests create proxies and stubs through
 * track and publish, so the @After method discards them all, proxies before stubs. The listener
 * pushes each message's text and the looper it ran on into a blocking queue, which tests read with
 * five-second timed polls. Conditions that settle asynchronously, such as a component registering
 * after the proxy, are checked with await. The tests cover binding choices, caching and later
 * replay of descriptors, listeners and broadcast addresses, recovery after a middleware failure or
 * an unloaded component, and the argument and discard rules.
 */
package nus.dtn.api.fwdlayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.standin.LoopbackForwardingLayer;
import nus.dtn.standin.StandInMiddleware;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwardingLayerProxyTest {

	private static final String JAR = "loopback.jar";

	/**
	 * Counts every load of a component jar, so a test can tell when the proxy has had a jar loaded
	 * again.
	 */
	private final AtomicInteger loads = new AtomicInteger();
	private final StandInMiddleware middleware = new StandInMiddleware() {
		@Override
		public String loadComponent(String jarLocation, IBinder binder) {
			loads.incrementAndGet();
			return super.loadComponent(jarLocation, binder);
		}
	};
	private final List<ForwardingLayerProxy> proxies = new ArrayList<ForwardingLayerProxy>();
	private final List<ForwardingLayerStub> stubs = new ArrayList<ForwardingLayerStub>();
	/** What the listener got: the content and the looper it ran on. */
	private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
	/**
	 * Records Looper.myLooper() alongside the text, so a test can check which thread delivered the
	 * message.
	 */
	private final MessageListener listener = (upperLayerId, sourceAddress, message) ->
			received.add(new Object[] {new String(message.getContent(), UTF_8), Looper.myLooper()});

	@After
	public void discardAll() {
		for (ForwardingLayerProxy proxy : proxies)
			proxy.discard();
		for (ForwardingLayerStub stub : stubs)
			stub.discard();
	}

	private LoopbackForwardingLayer publish(String jar, ComponentConfiguration configuration)
			throws ForwardingLayerException {
		// Each layer gets its own stub, installed under the given jar name with an optional
		// configuration. The stub is kept for discarding after the test, and the layer is returned
		// so the test can inspect its state directly.
		LoopbackForwardingLayer layer = new LoopbackForwardingLayer();
		stubs.add(new ForwardingLayerStub(middleware.installComponent(jar), layer, configuration));
		return layer;
	}

	private ForwardingLayerProxy track(ForwardingLayerProxy proxy) {
		proxies.add(proxy);
		return proxy;
	}

	private static DtnMessage message(String content) {
		return new DtnMessage(content.getBytes(UTF_8));
	}

	private String nextContent() throws InterruptedException {
		// Fails instead of blocking forever when nothing arrives within five seconds.
		Object[] got = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no message arrived", got);
		return (String) got[0];
	}

	/** Polls the condition, which may throw until it holds, for up to 5 s. */
	private static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				// Only ForwardingLayerException counts as not yet; any other exception ends the
				// test at once.
				if (condition.call())
					return;
			} catch (ForwardingLayerException e) {
				// not yet
			}
			// The deadline is checked after each attempt, so the condition is always tried at
			// least once. Tries are 20 ms apart.
			if (System.currentTimeMillis() > deadline)
				fail("condition not reached in 5 s");
			Thread.sleep(20);
		}
	}

	// Job 1
	@Test
	public void bindsToAnyProviderANamedComponentOrAConfigMatchingTheFilter() throws Exception {
		LoopbackForwardingLayer plain = publish("plain.jar", null);
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("configName", "fast");
		properties.put("mode", "x");
		// The second provider's configuration is named fast and carries mode=x, so the filter
		// mode=x matches it and mode=y matches nothing.
		LoopbackForwardingLayer fast = publish("fast.jar", new ComponentConfiguration(properties));

		Descriptor any = track(new ForwardingLayerProxy(middleware)).getDescriptor("chat", "a");
		// With no jar named, the proxy is expected to bind to plain.
		assertEquals("a", plain.getMyAddress(any));
		Descriptor named = track(new ForwardingLayerProxy(middleware, "fast.jar"))
				.getDescriptor("chat", "b");
		assertEquals("b", fast.getMyAddress(named));
		Descriptor configured = track(new ForwardingLayerProxy(middleware, "fast", "mode=x"))
				.getDescriptor("chat", "c");
		assertEquals("c", fast.getMyAddress(configured));
		// Nothing matches mode=y, so the proxy stays unbound and hands out a negative code, the
		// form a descriptor takes before any component issues it.
		Descriptor unmatched = track(new ForwardingLayerProxy(middleware, "fast", "mode=y"))
				.getDescriptor("chat", "d");
		assertTrue(unmatched.getDescriptor() < 0);
	}

	// Job 2
	@Test
	public void aDescriptorGivesItsAddressUntilReleased() throws Exception {
		publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		assertEquals("alice", proxy.getMyAddress(alice));

		proxy.releaseDescriptor(alice);
		ForwardingLayerException e = assertThrows(ForwardingLayerException.class,
				() -> proxy.getMyAddress(alice));
		// The message starts with status 1 and a colon, the status the stub reports for an unknown
		// descriptor.
		assertTrue(e.getMessage(), e.getMessage().startsWith("1: "));
	}

	// Job 3
	@Test
	public void broadcastAddressIsSetReadAndClearedWithNull() throws Exception {
		LoopbackForwardingLayer layer = publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		proxy.setBroadcastAddress("chat", "all");
		assertEquals("all", proxy.getBroadcastAddress("chat"));
		// The layer itself holds the address, so the call reached the component and was not only
		// cached in the proxy.
		assertEquals("all", layer.getBroadcastAddress("chat"));

		proxy.setBroadcastAddress("chat", null);
		assertNull(proxy.getBroadcastAddress("chat"));
	}

	// Job 4
	@Test
	public void sendsWithParametersAndFailsWithoutAComponent() throws Exception {
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// Nothing is published yet, so sending fails, while getDescriptor above still succeeded
		// with a cached descriptor.
		assertThrows(ForwardingLayerException.class,
				() -> proxy.sendMessage(alice, message("lost"), "alice", null));

		publish(JAR, null);
		proxy.addMessageListener(alice, listener);
		// Parameters go in as a string map. The stub tests show how they cross as a bundle.
		proxy.sendMessage(alice, message("hello"), "alice", Collections.singletonMap("ttl", "60"));
		assertEquals("hello", nextContent());
	}

	// Job 5
	@Test
	public void messagesReachTheListenerOnTheLooperThreadUntilItIsRemoved() throws Exception {
		publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		Descriptor bob = proxy.getDescriptor("chat", "bob");
		proxy.addMessageListener(alice, listener);
		proxy.addMessageListener(bob, listener);
		// Only bob keeps the listener, so of the two sends below only the one to bob should be
		// heard.
		proxy.removeMessageListener(alice, listener);

		proxy.sendMessage(bob, message("to alice"), "alice", null);
		proxy.sendMessage(alice, message("to bob"), "bob", null);
		Object[] got = received.poll(5, TimeUnit.SECONDS);
		assertEquals("to bob", got[0]);
		assertNotNull(got[1]);
		// Delivery happens on a looper thread other than the main one.
		assertNotSame(Looper.getMainLooper(), got[1]);
		// The message to alice found no listener, so nothing else was queued.
		assertTrue(received.isEmpty());
	}

	// Job 6
	@Test
	public void cachedStateIsReplayedOntoAComponentThatRegistersLater() throws Exception {
		// The named jar is not yet published, so every answer below comes from the proxy's cache.
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware, JAR));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// A negative code marks a descriptor no component has issued yet. getMyAddress still
		// answers with the user name meanwhile.
		assertTrue(alice.getDescriptor() < 0);
		assertEquals("alice", proxy.getMyAddress(alice));
		proxy.addMessageListener(alice, listener);
		proxy.setBroadcastAddress("chat", "all");
		assertEquals("all", proxy.getBroadcastAddress("chat"));

		LoopbackForwardingLayer layer = publish(JAR, null);
		// Once the stub registers, the same Descriptor object is rewritten in place with a
		// positive code, which is why the test can wait on alice itself.
		await(() -> alice.getDescriptor() > 0);
		assertEquals("alice", layer.getMyAddress(alice));
		assertEquals("all", layer.getBroadcastAddress("chat"));
		// The message is addressed to the broadcast address, and alice's own listener hears it, so
		// both cached settings are live in the layer.
		proxy.sendMessage(alice, message("hi all"), "all", null);
		assertEquals("hi all", nextContent());
	}

	// Job 7
	@Test
	public void middlewareStoppingDiscardsTheProxy() throws Exception {
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		// A first successful call shows the proxy worked before the middleware stopped.
		assertNull(proxy.getBroadcastAddress("chat"));
		// The stop reaches the proxy asynchronously. The proxy ends up discarded, and its errors
		// then say so.
		middleware.stop();
		await(() -> {
			try {
				proxy.getBroadcastAddress("chat");
				return false;
			} catch (ForwardingLayerException e) {
				return e.getMessage().contains("discarded");
			}
		});
	}

	@Test
	public void middlewareFailureDropsTheComponentAndItsStartLoadsTheJarAgain() throws Exception {
		publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware, JAR));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// Binding to the named jar loaded it once.
		assertEquals(1, loads.get());

		// After a failure and restart, the proxy has the jar loaded a second time without being
		// asked, and alice still gives her address.
		middleware.fail();
		middleware.start();
		await(() -> loads.get() == 2);
		assertEquals("alice", proxy.getMyAddress(alice));
	}

	@Test
	public void anUnloadedComponentIsDroppedAndLoadedAgainOnTheNextCall() throws Exception {
		publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware, JAR));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// Another proxy of the same jar unloads it when discarded
		new ForwardingLayerProxy(middleware, JAR).discard();
		// The second proxy's own load brings the count to 2.
		assertEquals(2, loads.get());

		// The next call finds the component gone and has the jar loaded a third time. The
		// condition is retried because calls may fail until that load completes.
		await(() -> "alice".equals(proxy.getMyAddress(alice)) && loads.get() == 3);
	}

	@Test
	public void anUnregisteringInterfaceIsDroppedAndAnotherOneBound() throws Exception {
		LoopbackForwardingLayer first = publish("first.jar", null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// With no jar named, the proxy placed alice in first.jar.
		assertEquals("alice", first.getMyAddress(alice));
		LoopbackForwardingLayer second = publish("second.jar", null);

		// Discarding the first stub withdraws its interface. The proxy then binds to second.jar
		// and places alice there.
		stubs.get(0).discard();
		await(() -> "alice".equals(second.getMyAddress(alice)));
	}

	// Rules the jobs rest on
	@Test
	public void nullArgumentsAreRefusedAndADiscardedProxyAnswersNothing() throws Exception {
		// Each constructor refuses a null middleware, a null jar name or a null configuration
		// name.
		assertThrows(NullPointerException.class, () -> new ForwardingLayerProxy(null));
		assertThrows(NullPointerException.class,
				() -> new ForwardingLayerProxy(middleware, (String) null));
		assertThrows(NullPointerException.class,
				() -> new ForwardingLayerProxy(middleware, null, "mode=x"));
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor d = proxy.getDescriptor("chat", "alice");
		DtnMessage m = message("m");
		List<ThrowingRunnable> calls = List.of(
				() -> proxy.getDescriptor(null, "a"), () -> proxy.getDescriptor("chat", null),
				() -> proxy.releaseDescriptor(null), () -> proxy.getMyAddress(null),
				() -> proxy.setBroadcastAddress(null, "all"), () -> proxy.getBroadcastAddress(null),
				() -> proxy.sendMessage(null, m, "bob", null),
				() -> proxy.sendMessage(d, null, "bob", null),
				() -> proxy.sendMessage(d, m, null, null),
				() -> proxy.addMessageListener(null, listener),
				() -> proxy.addMessageListener(d, null),
				() -> proxy.removeMessageListener(null, listener),
				() -> proxy.removeMessageListener(d, null));
		for (ThrowingRunnable call : calls)
			assertThrows(NullPointerException.class, call);

		// A second discard does not throw. Afterwards every call fails with
		// ForwardingLayerException rather than the manager's IllegalStateException.
		proxy.discard();
		proxy.discard();
		List<ThrowingRunnable> afterDiscard = List.of(
				() -> proxy.getDescriptor("chat", "bob"), () -> proxy.releaseDescriptor(d),
				() -> proxy.getMyAddress(d), () -> proxy.setBroadcastAddress("chat", "all"),
				() -> proxy.getBroadcastAddress("chat"), () -> proxy.sendMessage(d, m, "bob", null),
				() -> proxy.addMessageListener(d, listener),
				() -> proxy.removeMessageListener(d, listener));
		for (ThrowingRunnable call : afterDiscard)
			assertThrows(ForwardingLayerException.class, call);
	}

	@Test
	public void withoutAComponentAPairHasOneDescriptorAndUnknownOnesAreRefused() throws Exception {
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		// With no component bound, asking again for the same pair is refused.
		assertThrows(ForwardingLayerException.class, () -> proxy.getDescriptor("chat", "alice"));
		Descriptor unknown = new Descriptor(5);
		// Code 5 was never issued, so lookups and listener calls on it fail.
		assertThrows(ForwardingLayerException.class, () -> proxy.getMyAddress(unknown));
		assertThrows(ForwardingLayerException.class,
				() -> proxy.addMessageListener(unknown, listener));

		proxy.releaseDescriptor(alice);
		Descriptor again = proxy.getDescriptor("chat", "alice");
		// Cached codes count downward, so a descriptor issued after a release gets a lower code
		// than the released one instead of reusing it.
		assertTrue(again.getDescriptor() < alice.getDescriptor());
	}

	@Test
	public void aRepeatedPairKeepsItsListenersOrLetsTheOldDescriptorGo() throws Exception {
		publish(JAR, null);
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware, JAR));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		proxy.addMessageListener(alice, listener);
		// The loopback layer gives alice the same code again. A listener removed through again is
		// gone for alice, and one added through again is back.
		Descriptor again = proxy.getDescriptor("chat", "alice");
		proxy.removeMessageListener(again, listener);
		proxy.sendMessage(alice, message("unheard"), "alice", null);
		proxy.addMessageListener(again, listener);
		proxy.sendMessage(alice, message("heard"), "alice", null);
		assertEquals("heard", nextContent());

		// A component that gives a new descriptor each time
		AtomicInteger codes = new AtomicInteger();
		// A dynamic proxy stands in for the whole interface. Each getDescriptor returns the next
		// code, 1 then 2, and every other method returns null.
		stubs.add(new ForwardingLayerStub(middleware.installComponent("fresh.jar"),
				(ForwardingLayerInterface) java.lang.reflect.Proxy.newProxyInstance(
						ForwardingLayerInterface.class.getClassLoader(),
						new Class<?>[] {ForwardingLayerInterface.class},
						(p, method, args) -> method.getName().equals("getDescriptor")
								? new Descriptor(codes.incrementAndGet()) : null)));
		ForwardingLayerProxy fresh = track(new ForwardingLayerProxy(middleware, "fresh.jar"));
		Descriptor first = fresh.getDescriptor("chat", "alice");
		Descriptor second = fresh.getDescriptor("chat", "alice");
		// Releasing the first descriptor must leave the second usable, so adding a listener to it
		// must not throw.
		fresh.releaseDescriptor(first);
		fresh.addMessageListener(second, listener);
	}

	@Test
	public void aListenerSharedByTwoDescriptorsOutlivesTheReleaseOfOne() throws Exception {
		ForwardingLayerProxy proxy = track(new ForwardingLayerProxy(middleware));
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		Descriptor bob = proxy.getDescriptor("chat", "bob");
		proxy.addMessageListener(alice, listener);
		proxy.addMessageListener(bob, listener);
		// The same listener object was on both descriptors, and releasing alice must not take it
		// away from bob.
		proxy.releaseDescriptor(alice);

		// The component appears only now, so bob's cached listener is replayed onto it and hears
		// the message.
		publish(JAR, null);
		proxy.sendMessage(bob, message("still here"), "bob", null);
		assertEquals("still here", nextContent());
	}

	@Test
	public void aMiddlewareThatRefusesAListenerFailsTheConstructor() {
		// This middleware rejects interface listeners. The proxy wraps the failure in
		// ForwardingLayerException and keeps the original as its cause.
		StandInMiddleware refusing = new StandInMiddleware() {
			@Override
			public void addInterfaceListener(InterfaceListener listener) {
				throw new IllegalStateException("no listeners");
			}
		};
		ForwardingLayerException e = assertThrows(ForwardingLayerException.class,
				() -> new ForwardingLayerProxy(refusing));
		assertTrue(e.getCause() instanceof IllegalStateException);
	}
}
