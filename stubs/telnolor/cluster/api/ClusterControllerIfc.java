// Stand-in for the cluster API's controller: command listeners by name, and commands sent to other cluster nodes.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public interface ClusterControllerIfc {

	void setCommandListener(CommandListenerAbstract listener);

	void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes);
}
