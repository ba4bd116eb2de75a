/*
 * Declares what the clustered pubsub component and repository call on a cluster strategy. For each
 * packet the component asks getNodesForPacket for the target nodes. It forwards a copy to every
 * listed node other than getLocalNodeJid, and it processes the packet itself only when the local
 * node is listed; a null list drops the packet. A ComponentException from routing or processing
 * becomes an error reply only when sendException returns true. Any outgoing packet, forwarded
 * copies and error replies included, is dropped when filterOutPacket returns true.
 */
package telnolor.pubsub.cluster;

import java.util.List;
import java.util.Map;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Cluster strategy: picks the cluster nodes for each packet and passes the repository's changes on to the others.
 */
public interface StrategyIfc {

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	JID getLocalNodeJid();

	/**
	 * The component calls this after adding the node to its own sorted list, so that list already
	 * holds the new node here.
	 */
	void nodeConnected(JID node);

	void nodeDisconnected(JID node);

	void setClusterController(ClusterControllerIfc cl_controller);

	void setConfig(PubSubConfig config);

	void setPubSubComponent(PubSubComponentClusteredIfc pubSubComponent);

	/**
	 * Called in the component's finally block after every packet, also when routing returned null
	 * or threw, and before the repository's clearRemoteNodes.
	 */
	void packetProcessed();

	boolean sendException(Packet packet, ComponentException e);

	AbstractNodeConfig wrapNodeConfig(BareJID serviceJID, String nodeName, AbstractNodeConfig nodeConfig);

	NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions);

	boolean filterOutPacket(Packet packet);

	List<JID> getNodesForPacket(Packet packet) throws PubSubException;

	boolean isLocalNode(BareJID serviceJid, String node);

	void nodeAddedToCollection(BareJID serviceJid, String nodeName, String collection);

	void nodeAddedToRootCollection(BareJID serviceJid, String nodeName);

	void nodeRemovedFromCollection(BareJID serviceJid, String nodeName, String collection);

	void nodeRemovedFromRootCollection(BareJID serviceJid, String nodeName);

	void nodeConfigurationChanged(BareJID serviceJid, String nodeName);

	void nodeAffiliationsChanged(BareJID serviceJid, String nodeName, Map<BareJID, UsersAffiliation> changedAffiliations);

	void nodeSubscriptionsChanged(BareJID serviceJid, String nodeName, Map<BareJID, UsersSubscription> changedSubscriptions);

	boolean isOnlineLocally(JID jid);

	void userRemoved(BareJID jid);
}
