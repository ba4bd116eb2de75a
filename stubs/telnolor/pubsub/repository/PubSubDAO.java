// Stand-in for the pubsub database: one instance that all cluster nodes share, kept in memory.
package telnolor.pubsub.repository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import telnolor.component.exceptions.RepositoryException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class PubSubDAO {

	// by node id, "service/name"
	private final Map<String, NodeMeta> nodes = new LinkedHashMap<>();

	private static class NodeMeta implements INodeMeta {

		private final BareJID serviceJid;
		private final String name;
		private final BareJID creator;
		private final Date creationTime = new Date();
		private final Map<BareJID, UsersAffiliation> affiliations = new TreeMap<>();
		private final Map<BareJID, UsersSubscription> subscriptions = new TreeMap<>();
		private final Map<String, Element> items = new LinkedHashMap<>();
		private AbstractNodeConfig config;

		private NodeMeta(BareJID serviceJid, String name, BareJID creator, AbstractNodeConfig config) {
			this.serviceJid = serviceJid;
			this.name = name;
			this.creator = creator;
			this.config = config;
		}

		@Override
		public String getNodeId() {
			return serviceJid + "/" + name;
		}

		@Override
		public AbstractNodeConfig getNodeConfig() {
			return config.copy();
		}

		@Override
		public BareJID getCreator() {
			return creator;
		}

		@Override
		public Date getCreationTime() {
			return creationTime;
		}
	}

	private NodeMeta find(BareJID serviceJid, String nodeName) {
		return nodes.get(serviceJid + "/" + nodeName);
	}

	public INodeMeta getNodeMeta(BareJID serviceJid, String nodeName) {
		return find(serviceJid, nodeName);
	}

	public Map<BareJID, UsersAffiliation> getNodeAffiliations(BareJID serviceJid, Object nodeId) {
		return new TreeMap<>(nodes.get(nodeId).affiliations);
	}

	public NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, Object nodeId) {
		return new NodeSubscriptions(nodes.get(nodeId).subscriptions.values().toArray(new UsersSubscription[0]));
	}

	/** The names of the service's nodes in the collection; the empty collection is the root. */
	public List<String> getChildNodes(BareJID serviceJid, String collection) {
		return nodes.values().stream().filter(node -> node.serviceJid.equals(serviceJid) && node.config.getCollection().equals(collection))
				.map(node -> node.name).collect(Collectors.toList());
	}

	/** The count of the service's nodes, or of all nodes for a null service. */
	public long getNodesCount(BareJID serviceJid) throws RepositoryException {
		return nodes.values().stream().filter(node -> serviceJid == null || node.serviceJid.equals(serviceJid)).count();
	}

	public void createNode(BareJID serviceJid, String nodeName, BareJID owner, AbstractNodeConfig config) {
		NodeMeta node = new NodeMeta(serviceJid, nodeName, owner, config.copy());
		node.affiliations.put(owner, new UsersAffiliation(Affiliation.owner));
		nodes.put(node.getNodeId(), node);
	}

	public void deleteNode(BareJID serviceJid, String nodeName) {
		nodes.values().remove(find(serviceJid, nodeName));
	}

	public void updateNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config) {
		find(serviceJid, nodeName).config = config.copy();
	}

	public void updateAffiliations(BareJID serviceJid, String nodeName, Map<BareJID, UsersAffiliation> changed) {
		find(serviceJid, nodeName).affiliations.putAll(changed);
	}

	public void updateSubscriptions(BareJID serviceJid, String nodeName, Map<BareJID, UsersSubscription> changed) {
		find(serviceJid, nodeName).subscriptions.putAll(changed);
	}

	public void writeItem(BareJID serviceJid, String nodeName, String itemId, Element item) {
		find(serviceJid, nodeName).items.put(itemId, item);
	}

	/** Whether the node held the item. */
	public boolean deleteItem(BareJID serviceJid, String nodeName, String itemId) {
		return find(serviceJid, nodeName).items.remove(itemId) != null;
	}

	public void removeUser(BareJID jid) {
		for (NodeMeta node : nodes.values()) {
			node.affiliations.remove(jid);
			node.subscriptions.remove(jid);
		}
	}
}
