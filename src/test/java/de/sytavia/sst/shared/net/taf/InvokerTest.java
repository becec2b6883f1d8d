/*
 * Tests Invoker failover over TestNodes whose up flag decides both the availability check and
 * whether Remote.call succeeds. It also tests Node's per-tenant status, with a validity period
 * read from the statusValidityPeriod key. TestInvoker records every remote it creates, in order,
 * so tests can count them and see which were closed.
 */
package de.sytavia.sst.shared.net.taf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import de.sytavia.sst.shared.lang.Function1;

class InvokerTest {
	static class TestNode extends Node {
		boolean up = true;
		String badTenant;

		TestNode(String name, int statusValidityPeriod) throws Exception {
			// The fixture nodes use 10_000 so no status expires mid-test; statusPerTenantAndNode
			// uses 50 so its 100 ms sleep outlasts it.
			super(new URL("http://" + name + ":4711"), new MapConfiguration(Map.of("statusValidityPeriod", statusValidityPeriod)));
		}

		@Override
		protected void checkAvailability(String tenant) throws Exception {
			// A down node fails for every tenant; badTenant makes the check fail for that one
			// tenant alone.
			if (!up || (tenant != null && tenant.equals(badTenant))) {
				throw new IOException("check failed");
			}
		}
	}

	static class Remote implements AutoCloseable {
		final TestNode node;
		boolean closed;

		Remote(TestNode node) {
			this.node = node;
		}

		String call() throws SocketException {
			if (!node.up) {
				throw new SocketException("connection refused");
			}
			return node.getUrl().getHost();
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	static class TestInvoker extends Invoker<Remote, TestNode> {
		final List<TestNode> nodes;
		final List<Remote> remotes = new ArrayList<>();

		TestInvoker(TestNode... nodes) {
			this.nodes = List.of(nodes);
			setRemote(nodes[0]);
		}

		@Override
		protected Remote newRemote(TestNode node) {
			Remote remote = new Remote(node);
			remotes.add(remote);
			return remote;
		}

		@Override
		protected TestNode nextNode(Set<Node> knownUnavailable, Throwable failure) {
			return nodes.stream().filter(n -> !knownUnavailable.contains(n)).findFirst().orElse(null);
		}
	}

	private final Function1<Remote, String, Exception> call = Remote::call;
	private final TestNode node1 = new TestNode("node1", 10_000);
	private final TestNode node2 = new TestNode("node2", 10_000);

	InvokerTest() throws Exception {
	}

	@Test
	void invokeFailsOverToNextNode() throws Exception {
		node1.up = false;
		TestInvoker invoker = new TestInvoker(node1, node2);

		// The refused call on node1 ends in node2's answer, with node1's remote closed and node2's
		// kept open as the active one.
		assertEquals("node2", invoker.invoke(call));
		assertSame(node2, invoker.getActiveNode());
		assertTrue(invoker.remotes.get(0).closed);
		assertFalse(invoker.remotes.get(1).closed);
	}

	@Test
	@Timeout(10)
	void concurrentInvocationWaitsForTheSwitch() throws Exception {
		node1.up = false;
		CountDownLatch inNextNode = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		TestInvoker invoker = new TestInvoker(node1, node2) {
			@Override
			protected TestNode nextNode(Set<Node> knownUnavailable, Throwable failure) {
				inNextNode.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.nextNode(knownUnavailable, failure);
			}
		};
		FutureTask<String> first = new FutureTask<>(() -> invoker.invoke(call));
		FutureTask<String> second = new FutureTask<>(() -> invoker.invoke(call));
		new Thread(first).start();
		inNextNode.await();
		Thread secondThread = new Thread(second);
		secondThread.start();
		// TIMED_WAITING shows the second thread is parked in a timed wait rather than still
		// running towards it.
		while (secondThread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		release.countDown();

		assertEquals("node2", first.get());
		assertEquals("node2", second.get());
		assertEquals(2, invoker.remotes.size());
	}

	@Test
	void invokeRethrowsWithoutSwitchWhenNodeStaysAvailable() throws Exception {
		TestInvoker invoker = new TestInvoker(node1, node2);
		IllegalArgumentException error = new IllegalArgumentException("bad request");

		// node1 stays up, so the exception comes back as the same instance with no switch and no
		// second remote.
		assertSame(error, assertThrows(IllegalArgumentException.class, () -> invoker.invoke(r -> {
			throw error;
		})));
		assertSame(node1, invoker.getActiveNode());
		assertEquals(1, invoker.remotes.size());
	}

	@Test
	void invokeRethrowsWhenNoNodeIsLeft() {
		node1.up = false;
		node2.up = false;
		TestInvoker invoker = new TestInvoker(node1, node2);

		// With both nodes down the original SocketException surfaces once no node is left.
		assertThrows(SocketException.class, () -> invoker.invoke(call));
	}

	@Test
	void invokeOnAvailableNodesSkipsUnavailableNode() throws Exception {
		TestInvoker invoker = new TestInvoker(node1, node2);
		// Reporting a socket failure marks node1 unavailable, so only node2 is called, through a
		// fresh remote that is closed afterwards.
		node1.getAndMaintainStatus(null, new SocketException("connection reset"));

		List<Invoker.InvocationResult<TestNode, String>> results = new ArrayList<>(invoker.invokeOnAvailableNodes(call, List.of(node1, node2)));
		assertEquals(1, results.size());
		assertSame(node2, results.get(0).node);
		assertEquals("node2", results.get(0).returnValue);
		assertTrue(invoker.remotes.get(1).closed);
	}

	@Test
	void invokeAfterCloseThrows() {
		TestInvoker invoker = new TestInvoker(node1, node2);
		invoker.close();

		assertTrue(invoker.remotes.get(0).closed);
		// close shuts the current remote and any later invoke throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> invoker.invoke(call));
	}

	@Test
	void statusPerTenantAndNode() throws Exception {
		TestNode node = new TestNode("node", 50);
		node.badTenant = "bad";
		// The check fails only for tenant bad, so good and the null tenant still have no status.
		assertFalse(node.getAndMaintainStatus("bad", new IOException("denied")).available);
		assertNull(node.getStatus("good"));
		assertNull(node.getStatus(null));

		// An IOException caused by a SocketException marks the node down for every tenant, unlike
		// the plain IOException above.
		node.getAndMaintainStatus("good", new IOException(new SocketException("connection reset")));
		assertFalse(node.getStatus("bad").available);
		assertFalse(node.getStatus("other").available);

		// After the 50 validity period both statuses have expired, and a fresh check for other
		// succeeds.
		Thread.sleep(100);
		assertNull(node.getStatus("other"));
		assertNull(node.getStatus(null));
		assertTrue(node.getAndMaintainStatus("other", null).available);
	}
}
