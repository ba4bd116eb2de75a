package telnolor.pubsub.cluster;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import telnolor.server.XMPPServer;

/** Starts three nodes as the start joins them and feeds them input lines. */
abstract class ClusterTestBase {

	static final String ALICE = "alice@example.com/a";

	static final String COMPONENT = "pubsub@node1.example.com";

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	XMPPServer server;

	void start(Class<?> strategyClass) throws Exception {
		server = new XMPPServer(3, strategyClass.getName(), new PrintStream(bytes, true));
	}

	/** What the cluster prints for the lines. */
	String feed(String... lines) throws Exception {
		bytes.reset();
		for (String line : lines) {
			server.feed(line);
		}
		return bytes.toString();
	}

	String end() {
		bytes.reset();
		server.printEnd();
		return bytes.toString();
	}

	<T> T bean(int node, String name) {
		return server.getKernel(node).getInstance(name);
	}

	static String pubsub(int node, String from, String request) {
		return node + " <iq type='set' id='r' from='" + from + "' to='pubsub.example.com'>"
				+ "<pubsub xmlns='http://jabber.org/protocol/pubsub'>" + request + "</pubsub></iq>";
	}

	static String query(int node, String from, String query) {
		return node + " <iq type='get' id='q' from='" + from + "' to='pubsub.example.com'>" + query + "</iq>";
	}

	/** The nodes that the output forwards packets to, in order. */
	static String forwardedTo(String out) {
		return Arrays.stream(out.split("\n")).filter(line -> line.contains(" -> ")).map(line -> line.split(" ")[2])
				.collect(Collectors.toList()).toString();
	}
}
