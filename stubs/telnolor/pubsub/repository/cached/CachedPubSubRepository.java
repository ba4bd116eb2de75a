// Stand-in for the pubsub component's cached repository: nodes loaded from the database, changes written back.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.INodeMeta;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

public class CachedPubSubRepository<T> implements IPubSubRepository {

	@Inject
	protected PubSubDAO dao;

	protected final AtomicLong nodesCount = new AtomicLong();

	private final Map<NodeKey, Node<T>> nodes = new ConcurrentHashMap<>();

	private final Map<BareJID, RootCollectionSetIfc> rootCollections = new ConcurrentHashMap<>();

	public static class NodeKey {

		private final String key;

		private NodeKey(String key) {
			this.key = key;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeKey && key.equals(((NodeKey) obj).key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}

	private static class RootCollectionSet extends TreeSet<String> implements RootCollectionSetIfc {
	}

	protected NodeKey createKey(BareJID serviceJid, String nodeName) {
		return new NodeKey(serviceJid + "/" + nodeName);
	}

	public PubSubDAO getPubSubDAO() {
		return dao;
	}

	public void createNode(BareJID serviceJid, String nodeName, BareJID owner, AbstractNodeConfig nodeConfig) throws RepositoryException {
		dao.createNode(serviceJid, nodeName, owner, nodeConfig);
		nodesCount.incrementAndGet();
		nodeCollectionChanged(serviceJid, nodeName, null, nodeConfig.getCollection());
	}

	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		String collection = getNode(serviceJid, nodeName).getNodeConfig().getCollection();
		dao.deleteNode(serviceJid, nodeName);
		forgetConfiguration(serviceJid, nodeName);
		nodesCount.decrementAndGet();
		nodeCollectionChanged(serviceJid, nodeName, collection, null);
	}

	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		String oldCollection = node.getNodeConfig().getCollection();
		dao.updateNodeConfig(serviceJid, nodeName, nodeConfig);
		node.setNodeConfig(nodeConfig.copy());
		if (!oldCollection.equals(nodeConfig.getCollection())) {
			nodeCollectionChanged(serviceJid, nodeName, oldCollection, nodeConfig.getCollection());
		}
	}

	public void update(BareJID serviceJid, String nodeName, IAffiliations nodeAffiliations) throws RepositoryException {
		dao.updateAffiliations(serviceJid, nodeName, ((NodeAffiliations) nodeAffiliations).getChanged());
		((NodeAffiliations) nodeAffiliations).merge();
	}

	public void update(BareJID serviceJid, String nodeName, ISubscriptions nodeSubscriptions) throws RepositoryException {
		dao.updateSubscriptions(serviceJid, nodeName, ((NodeSubscriptions) nodeSubscriptions).getChanged());
		((NodeSubscriptions) nodeSubscriptions).merge();
	}

	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).add(nodeName);
	}

	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).remove(nodeName);
	}

	public RootCollectionSetIfc getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		return rootCollections.computeIfAbsent(serviceJid, service -> {
			RootCollectionSet set = new RootCollectionSet();
			set.addAll(dao.getChildNodes(service, ""));
			return set;
		});
	}

	@Override
	public void forgetConfiguration(BareJID serviceJid, String nodeName) throws RepositoryException {
		nodes.remove(createKey(serviceJid, nodeName));
	}

	public Node<T> getNodeFromCache(BareJID serviceJid, String nodeName) {
		return nodes.get(createKey(serviceJid, nodeName));
	}

	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeConfig().copy();
	}

	public NodeAffiliations getNodeAffiliations(BareJID serviceJid, String nodeName) throws RepositoryException {
		return getNode(serviceJid, nodeName).getNodeAffiliations();
	}

	public NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, String nodeName) throws RepositoryException {
		return getNode(serviceJid, nodeName).getNodeSubscriptions();
	}

	public Set<String> getChildNodes(BareJID serviceJid, String nodeName) throws RepositoryException {
		return getNode(serviceJid, nodeName).getChildNodes();
	}

	public long getNodesCount(BareJID serviceJid) throws RepositoryException {
		return nodesCount.get();
	}

	public void getStatistics(String compName, StatisticsList list) {
		list.add(compName, "Nodes count", nodesCount.get(), Level.FINE);
	}

	public void onUserRemoved(BareJID userJid) throws RepositoryException {
		dao.removeUser(userJid);
		userRemoved(userJid);
	}

	/** Forgets the user's own service and every cached node that holds an affiliation or subscription of the user. */
	public void userRemoved(BareJID userJid) {
		rootCollections.remove(userJid);
		nodes.values().removeIf(node -> node.getServiceJid().equals(userJid) || node.getNodeAffiliations().getAffiliation(userJid) != null
				|| node.getNodeSubscriptions().getSubscriptionId(userJid) != null);
	}

	@SuppressWarnings("unchecked")
	protected Node<T> getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		NodeKey key = createKey(serviceJid, nodeName);
		Node<T> node = nodes.get(key);
		INodeMeta meta = node == null ? dao.getNodeMeta(serviceJid, nodeName) : null;
		if (meta != null) {
			node = new Node<>((T) meta.getNodeId(), serviceJid, meta.getNodeConfig(),
					new NodeAffiliations(dao.getNodeAffiliations(serviceJid, meta.getNodeId())),
					wrapNodeSubscriptions(dao.getNodeSubscriptions(serviceJid, meta.getNodeId())), meta.getCreator(), meta.getCreationTime());
			dao.getChildNodes(serviceJid, nodeName).forEach(node::childNodeAdded);
			nodes.put(key, node);
		}
		return node;
	}

	// a null collection is none (the node is created or deleted), the empty one is the root collection
	protected void nodeCollectionChanged(BareJID serviceJid, String nodeName, String old_value, String new_value) {
		try {
			if ("".equals(old_value)) {
				removeFromRootCollection(serviceJid, nodeName);
			} else if (old_value != null && getNodeFromCache(serviceJid, old_value) != null) {
				getNodeFromCache(serviceJid, old_value).childNodeRemoved(nodeName);
			}
			if ("".equals(new_value)) {
				addToRootCollection(serviceJid, nodeName);
			} else if (new_value != null && getNodeFromCache(serviceJid, new_value) != null) {
				getNodeFromCache(serviceJid, new_value).childNodeAdded(nodeName);
			}
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	protected NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}
}
