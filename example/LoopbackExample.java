import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nus.dtn.api.fwdlayer.ForwardingLayerProxy;
import nus.dtn.api.fwdlayer.ForwardingLayerStub;
import nus.dtn.standin.LoopbackForwardingLayer;
import nus.dtn.standin.StandInMiddleware;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An upper layer sends two messages through the loopback forwarding layer:
 * one to a user, one to its broadcast address. Run under Robolectric with
 * mvn -q test -Dtest=LoopbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackExample {

	@Test
	public void run() throws Exception {
		// The host: the middleware with one component that publishes the loopback layer
		StandInMiddleware middleware = new StandInMiddleware();
		ForwardingLayerStub stub = new ForwardingLayerStub(
				middleware.installComponent("loopback.jar"), new LoopbackForwardingLayer());

		// The upper layer
		ForwardingLayerProxy proxy = new ForwardingLayerProxy(middleware);
		Descriptor alice = proxy.getDescriptor("chat", "alice");
		Descriptor bob = proxy.getDescriptor("chat", "bob");
		// A blocking queue carries each delivery from the thread the listener runs on to this one.
		BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();
		proxy.addMessageListener(bob, (upperLayerId, sourceAddress, message) ->
				arrived.add(upperLayerId + ": " + sourceAddress + " says \""
						+ new String(message.getContent(), UTF_8) + "\""));
		// With "everyone" set as the broadcast address of "chat", the second send, addressed to
		// it, also reaches bob's listener.
		proxy.setBroadcastAddress("chat", "everyone");

		proxy.sendMessage(alice, new DtnMessage("hello bob".getBytes(UTF_8)), "bob", null);
		proxy.sendMessage(alice, new DtnMessage("hello everyone".getBytes(UTF_8)),
				"everyone", null);
		// Each poll waits up to five seconds and yields null if nothing came, so a missing
		// delivery prints null instead of hanging.
		for (int i = 0; i < 2; i++)
			System.out.println("bob received " + arrived.poll(5, TimeUnit.SECONDS));

		// Descriptors are released while the proxy still answers, because a discarded proxy
		// refuses every further call.
		proxy.releaseDescriptor(alice);
		proxy.releaseDescriptor(bob);
		proxy.discard();
		stub.discard();
	}
}
