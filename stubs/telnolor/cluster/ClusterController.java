// Stand-in for one cluster node's connection to the others: each target node runs the command on its own queue copy.
package telnolor.cluster;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class ClusterController implements ClusterControllerIfc {

	private final Map<String, CommandListenerAbstract> listeners = new HashMap<>();
	private final Map<JID, ClusterController> cluster;
	private final BiConsumer<JID, Runnable> scheduler;
	private final PrintStream out;

	public ClusterController(Map<JID, ClusterController> cluster, BiConsumer<JID, Runnable> scheduler, PrintStream out) {
		this.cluster = cluster;
		this.scheduler = scheduler;
		this.out = out;
	}

	public static String nodeName(JID node) {
		return node.getDomain().substring(0, node.getDomain().indexOf('.'));
	}

	@Override
	public void setCommandListener(CommandListenerAbstract listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes) {
		for (JID node : toNodes) {
			StringBuilder line = new StringBuilder(nodeName(fromNode) + " => " + nodeName(node) + " " + command + " " + data + " ");
			packets.forEach(line::append);
			out.println(line);
			CommandListenerAbstract listener = cluster.get(node).listeners.get(command);
			Queue<Element> queue = new ArrayDeque<>(packets);
			if (listener != null) {
				scheduler.accept(node, () -> {
					try {
						listener.executeCommand(fromNode, visitedNodes, data, queue);
					} catch (ClusterCommandException e) {
						throw new IllegalStateException(e);
					}
				});
			}
		}
	}
}
