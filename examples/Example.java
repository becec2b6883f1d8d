/*
 * Stores a new ServiceEntry through Services and prints the file, then drives the invoker with
 * ExampleNode as both node and remote, since newRemote returns the node it gets. hello runs the
 * availability check first, so it fails on a node built with up false. nextNode picks the first
 * listed node not yet known unavailable, or null when none is left.
 */
import de.sytavia.sst.shared.net.ServiceEntry;
import de.sytavia.sst.shared.net.Services;
import de.sytavia.sst.shared.net.taf.Invoker;
import de.sytavia.sst.shared.net.taf.Node;

import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * Adds an entry to the services file named by the argument, then runs a call with failover over
 * two nodes, the first of them down.
 */
public class Example {
	static class ExampleNode extends Node {
		final boolean up;

		ExampleNode(String url, boolean up) throws Exception {
			super(new URL(url), new BaseConfiguration());
			this.up = up;
		}

		@Override
		protected void checkAvailability(String tenant) throws Exception {
			if (!up) {
				throw new SocketException("connection refused");
			}
		}

		String hello() throws Exception {
			checkAvailability(null);
			return "hello from " + getUrl();
		}
	}

	static class ExampleInvoker extends Invoker<ExampleNode, ExampleNode> {
		final List<ExampleNode> nodes;

		ExampleInvoker(List<ExampleNode> nodes) {
			this.nodes = nodes;
			// The first listed node becomes the starting remote; an empty list throws
			// IndexOutOfBoundsException here.
			setRemote(nodes.get(0));
		}

		@Override
		protected ExampleNode newRemote(ExampleNode node) {
			return node;
		}

		@Override
		protected ExampleNode nextNode(Set<Node> knownUnavailable, Throwable failure) {
			return nodes.stream().filter(n -> !knownUnavailable.contains(n)).findFirst().orElse(null);
		}
	}

	public static void main(String[] args) throws Exception {
		// args[0] must name the services file; running without arguments throws
		// ArrayIndexOutOfBoundsException.
		Services services = new Services(args[0]);
		services.load();
		services.addService(new ServiceEntry("example", "Example service", 4711, "tcp", List.of("ex")));
		services.store();
		System.out.print(Files.readString(Path.of(args[0])));

		try (ExampleInvoker invoker = new ExampleInvoker(List.of(new ExampleNode("http://node1:4711", false),
				new ExampleNode("http://node2:4711", true)))) {
			System.out.println(invoker.invoke(ExampleNode::hello));
		}
	}
}
