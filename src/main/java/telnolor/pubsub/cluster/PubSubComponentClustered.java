package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.PubSubComponent;
import telnolor.server.Packet;
import telnolor.xmpp.jid.JID;

/**
 * Pubsub component of one cluster node: the strategy picks the nodes for each packet, which the others get forwarded
 * from this node; once the packet is done, the strategy sends the changes it recorded.
 */
public class PubSubComponentClustered extends PubSubComponent implements PubSubComponentClusteredIfc {

	// the other cluster nodes, sorted, so every node sees the same order
	private final List<JID> nodesConnected = new ArrayList<>();

	@Inject
	private StrategyIfc strategy;

	@Inject
	private IPubSubRepositoryClustered<?> clusteredRepository;

	@Override
	public List<JID> getNodesConnected() {
		return new ArrayList<>(nodesConnected);
	}

	@Override
	public List<JID> getNodesConnectedWithLocal() {
		List<JID> nodes = getNodesConnected();
		nodes.add(strategy.getLocalNodeJid());
		Collections.sort(nodes);
		return nodes;
	}

	public void nodeConnected(JID node) {
		nodesConnected.add(node);
		Collections.sort(nodesConnected);
		strategy.nodeConnected(node);
	}

	public void nodeDisconnected(JID node) {
		nodesConnected.remove(node);
		strategy.nodeDisconnected(node);
	}

	public void setClusterController(ClusterControllerIfc cl_controller) {
		strategy.setClusterController(cl_controller);
	}

	@Override
	public void processPacket(Packet packet) {
		try {
			List<JID> nodes = strategy.getNodesForPacket(packet);
			JID localNode = strategy.getLocalNodeJid();
			if (nodes == null) {
				return;
			}
			for (JID node : nodes) {
				if (!node.equals(localNode)) {
					addOutPacket(new Packet(packet.getElement(), localNode, node));
				}
			}
			if (nodes.contains(localNode)) {
				super.processPacket(packet);
			}
		} catch (ComponentException e) {
			if (strategy.sendException(packet, e)) {
				addOutPacket(packet.errorResult(e.getErrorCondition()));
			}
		} finally {
			strategy.packetProcessed();
			clusteredRepository.clearRemoteNodes();
		}
	}

	@Override
	public boolean addOutPacket(Packet packet) {
		return !strategy.filterOutPacket(packet) && super.addOutPacket(packet);
	}
}
