// Stand-in for the cluster API's command listener (commands run in order, so the priority is not kept).
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public abstract class CommandListenerAbstract {

	private final String name;

	protected CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException;
}
