// Stand-in for a node in the repository's cache: its configuration, affiliations, subscriptions and child nodes.
package telnolor.pubsub.repository.cached;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.jid.BareJID;

public class Node<T> {

	private final BareJID serviceJid;
	private final NodeAffiliations nodeAffiliations;
	private final NodeSubscriptions nodeSubscriptions;
	private final Set<String> childNodes = new TreeSet<>();
	private AbstractNodeConfig nodeConfig;

	/** The id, creator and creation time stay in the database; the cache does not use them. */
	public Node(T nodeId, BareJID serviceJid, AbstractNodeConfig nodeConfig, NodeAffiliations nodeAffiliations,
			NodeSubscriptions nodeSubscriptions, BareJID creator, Date creationTime) {
		this.serviceJid = serviceJid;
		this.nodeConfig = nodeConfig;
		this.nodeAffiliations = nodeAffiliations;
		this.nodeSubscriptions = nodeSubscriptions;
	}

	public BareJID getServiceJid() {
		return serviceJid;
	}

	public AbstractNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public void setNodeConfig(AbstractNodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
	}

	public NodeAffiliations getNodeAffiliations() {
		return nodeAffiliations;
	}

	public NodeSubscriptions getNodeSubscriptions() {
		return nodeSubscriptions;
	}

	public Set<String> getChildNodes() {
		return childNodes;
	}

	public void childNodeAdded(String childNode) {
		childNodes.add(childNode);
	}

	public void childNodeRemoved(String childNode) {
		childNodes.remove(childNode);
	}
}
