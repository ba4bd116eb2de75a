/*
 * Runs three nodes in one XMPPServer with the chosen strategy and captures all their printed
 * output in one byte buffer. Input lines take the form "N <stanza>", where N is the entry node,
 * and the helpers build such lines for pubsub sets and queries from alice.
 */
package telnolor.pubsub.cluster;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import telnolor.server.XMPPServer;

/** Starts three nodes as the start joins them and feeds them input lines. */
abstract class ClusterTestBase {

	static final String ALICE = "alice@example.com/a";

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	XMPPServer server;

	void start(Class<?> strategyClass) throws Exception {
		server = new XMPPServer(3, strategyClass.getName(), new PrintStream(bytes, true));
	}

	String feed(String... lines) throws Exception {
		// The buffer is reset first, so the result holds only the output caused by these lines.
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
		return node + " <iq type='set' id='r' from='" + from + "' to='pubsub.example.com'><pubsub>" + request + "</pubsub></iq>";
	}

	static String query(int node, String query) {
		return node + " <iq type='get' id='q' from='" + ALICE + "' to='pubsub.example.com'>" + query + "</iq>";
	}

	/**
	 * From "node1 -> node2 <presence .../>", splitting on spaces and taking index 2 gives node2.
	 * Reply lines and cluster command lines (" => ") lack " -> " and are skipped.
	 */
	static String forwardedTo(String out) {
		return Arrays.stream(out.split("\n")).filter(line -> line.contains(" -> ")).map(line -> line.split(" ")[2])
				.collect(Collectors.toList()).toString();
	}
}
