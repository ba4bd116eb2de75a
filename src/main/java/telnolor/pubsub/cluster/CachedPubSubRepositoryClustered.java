/*
 * Clustered pubsub repository: each write is done by the cached superclass first, then reported to
 * the injected strategy, which spreads the change across the cluster. Reads of nodes this cluster
 * node owns, as decided by the strategy, go to the superclass cache. Other nodes are loaded from
 * the DAO into a per-thread map that holds them until clearRemoteNodes empties it. With a
 * PartitionedStrategy, whole-repository node counts come from the DAO rather than the in-memory
 * counter.
 */
package telnolor.pubsub.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.INodeMeta;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.cached.NodeAffiliations;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "pubsubRepository", parent = PubSubComponentClustered.class, active = true)
public class CachedPubSubRepositoryClustered<T> extends CachedPubSubRepository<T> implements IPubSubRepositoryClustered<T> {

	private static final Logger LOGGER = Logger.getLogger(CachedPubSubRepositoryClustered.class.getCanonicalName());

	// per-thread cache of nodes owned by other cluster nodes
	private ThreadLocal<Map<NodeKey, Node>> remoteNodesCache = new ThreadLocal<Map<NodeKey, Node>>();

	@Inject
	private StrategyIfc strategy;

	@Override
	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.addToRootCollection(serviceJid, nodeName);
		// The superclass runs first, so if it throws, the strategy is not notified.
		strategy.nodeAddedToRootCollection(serviceJid, nodeName);
	}

	@Override
	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.removeFromRootCollection(serviceJid, nodeName);
		strategy.nodeRemovedFromRootCollection(serviceJid, nodeName);
	}

	@Override
	public IPubSubRepository.RootCollectionSetIfc getRootCollectionSet(BareJID service) throws RepositoryException {
		return super.getRootCollectionSet(service);
	}

	@Override
	public void forgetConfiguration(BareJID serviceJID, String nodeName) throws RepositoryException {
		super.forgetConfiguration(serviceJID, nodeName);
	}

	@Override
	public void deleteNode(BareJID serviceJID, String nodeName) throws RepositoryException {
		super.deleteNode(serviceJID, nodeName);
		// A deletion is reported to the strategy as a configuration change.
		strategy.nodeConfigurationChanged(serviceJID, nodeName);
	}

	@Override
	public void update(BareJID serviceJID, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException {
		super.update(serviceJID, nodeName, nodeConfig);
		strategy.nodeConfigurationChanged(serviceJID, nodeName);
	}

	@Override
	public Node getNodeFromCache(BareJID serviceJid, String nodeName) {
		return super.getNodeFromCache(serviceJid, nodeName);
	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID serviceJID, String nodeName) throws RepositoryException {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Getting node config wrapNodeConfig, serviceJid: {0}, nodeName: {1}",
					new Object[] { serviceJID, nodeName });
		}

		AbstractNodeConfig nodeConfig = super.getNodeConfig(serviceJID, nodeName);
		// Only a found config is wrapped; null is returned as it is.
		if (nodeConfig != null) {
			return strategy.wrapNodeConfig(serviceJID, nodeName, nodeConfig);
		} else {
			return nodeConfig;
		}
	}

	@Override
	public void clearRemoteNodes() {
		Map<NodeKey, Node> remoteNodes = remoteNodesCache.get();
		// Null when this thread has never loaded a remote node, in which case there is nothing to
		// clear.
		if (remoteNodes != null) {
			remoteNodes.clear();
		}
	}

	@Override
	public long getNodesCount(BareJID serviceJID) throws RepositoryException {
		// With a partitioned strategy and no service given, the count is taken from the DAO across
		// all services instead of from the cached counter.
		if (serviceJID == null && strategy instanceof PartitionedStrategy) {
			return this.getPubSubDAO().getNodesCount(serviceJID);
		} else {
			return super.getNodesCount(serviceJID);
		}
	}

	@Override
	public void nodeAdded(BareJID serviceJid, String node) {
		// Adjusts the inherited in-memory counter only; the DAO is not consulted.
		nodesCount.incrementAndGet();
	}

	@Override
	public void nodeRemoved(BareJID serviceJid, String node) {
		nodesCount.decrementAndGet();
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		// Only at FINEST level with a partitioned strategy is the counter refreshed from the DAO
		// before the superclass reports it; on a repository error the old count stays.
		if (list.checkLevel(Level.FINEST) && strategy instanceof PartitionedStrategy) {
			try {
				nodesCount.set(this.getPubSubDAO().getNodesCount(null));
			} catch (RepositoryException ex) {
			}
		}
		super.getStatistics(compName, list);
	}

	@Override
	public void onUserRemoved(BareJID userJid) throws RepositoryException {
		// The strategy hears of the removal before the superclass removes the user's data.
		this.strategy.userRemoved(userJid);
		super.onUserRemoved(userJid);
	}

	@Override
	public void update(BareJID serviceJID, String nodeName, IAffiliations nodeAffiliations) throws RepositoryException {
		Map affChanged = null;
		// A notice is sent only for a changed NodeAffiliations; its change map is copied before
		// super.update, so the strategy gets the changes as they were when the call began.
		if (nodeAffiliations.isChanged() && (nodeAffiliations instanceof NodeAffiliations)) {
			affChanged = new HashMap<>(((NodeAffiliations) nodeAffiliations).getChanged());
		}
		super.update(serviceJID, nodeName, nodeAffiliations);
		if (affChanged != null) {
			strategy.nodeAffiliationsChanged(serviceJID, nodeName, affChanged);
		}
	}

	@Override
	public void update(BareJID serviceJID, String nodeName, ISubscriptions nodeSubscriptions) throws RepositoryException {
		Map subChanged = null;
		// Same rule as for affiliations: only a changed NodeSubscriptions yields a notice, with
		// its change map copied before the update.
		if (nodeSubscriptions.isChanged() && (nodeSubscriptions instanceof NodeSubscriptions)) {
			subChanged = new HashMap<>(((NodeSubscriptions) nodeSubscriptions).getChanged());
		}
		super.update(serviceJID, nodeName, nodeSubscriptions);
		if (subChanged != null) {
			strategy.nodeSubscriptionsChanged(serviceJID, nodeName, subChanged);
		}
	}

	@Override
	public void userRemoved(BareJID userJID) {
		super.userRemoved(userJID);
	}

	@Override
	protected Node getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		NodeKey key = createKey(serviceJid, nodeName);

		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Getting node, serviceJid: {0}, nodeName: {1}, key: {2}, isLocalNode(): {3}",
					new Object[] { serviceJid, nodeName, key, this.isLocalNode(serviceJid, nodeName) });
		}

		// Locality is asked of the strategy on every call, not cached.
		if (this.isLocalNode(serviceJid, nodeName)) {
			return super.getNode(serviceJid, nodeName);
		} else {
			Map<NodeKey, Node> remoteNodes = remoteNodesCache.get();
			if (remoteNodes == null) {
				remoteNodes = new HashMap<NodeKey, Node>();
				remoteNodesCache.set(remoteNodes);
			}
			// A hit returns the Node already built by this thread, with no DAO access.
			Node node = remoteNodes.get(key);

			if (node == null) {
				// On a miss, missing metadata or config returns null and caches nothing, so the
				// next call queries the DAO again.
				final INodeMeta nodeMeta = dao.getNodeMeta(serviceJid, nodeName);
				if (nodeMeta == null) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "Getting node[1] -- nodeId null! serviceJid: {0}, nodeName: {1}, nodeId: {2}",
								new Object[] { serviceJid, nodeName, null });
					}
					return null;
				}
				final AbstractNodeConfig nodeConfig = nodeMeta.getNodeConfig();

				if (nodeConfig == null) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "Getting node[2] -- config null! serviceJid: {0}, nodeName: {1}, cfgData: {2}",
								new Object[] { serviceJid, nodeName, null });
					}
					return null;
				}
				// Affiliations and subscriptions are loaded by the node id from the metadata;
				// subscriptions are wrapped by the strategy.
				NodeAffiliations nodeAffiliations = new NodeAffiliations(this.dao.getNodeAffiliations(serviceJid, nodeMeta.getNodeId()));
				NodeSubscriptions nodeSubscriptions = wrapNodeSubscriptions(this.dao.getNodeSubscriptions(serviceJid, nodeMeta.getNodeId()));
				node = new Node(nodeMeta.getNodeId(), serviceJid, nodeConfig, nodeAffiliations, nodeSubscriptions, nodeMeta.getCreator(), nodeMeta
						.getCreationTime());
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Getting node[2], serviceJid: {0}, nodeName: {1}, "
							+ "key: {2}, node: {3}, nodeAffiliations {4}, nodeSubscriptions: {5}", new Object[] { serviceJid, nodeName, key,
							node, nodeAffiliations, nodeSubscriptions });
				}
				// Later calls on this thread return this same Node object until clearRemoteNodes
				// runs.
				remoteNodes.put(key, node);
			}
			return node;
		}

	}

	protected boolean isLocalNode(BareJID serviceJid, String nodeName) {
		return this.strategy.isLocalNode(serviceJid, nodeName);
	}

	@Override
	protected void nodeCollectionChanged(BareJID serviceJid, String nodeName, String old_value, String new_value) {
		super.nodeCollectionChanged(serviceJid, nodeName, old_value, new_value);
		// Null or empty collection names send no notice; moving a node from collection "a" to "b"
		// reports removal from "a", then addition to "b".
		if (old_value != null && !"".equals(old_value)) {
			this.strategy.nodeRemovedFromCollection(serviceJid, nodeName, old_value);
		}
		if (new_value != null && !"".equals(new_value)) {
			this.strategy.nodeAddedToCollection(serviceJid, nodeName, new_value);
		}
	}

	protected NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		// The strategy chooses the wrapper, so remote nodes get the same subscription type the
		// strategy supplies.
		return this.strategy.wrapNodeSubscriptions(nodeSubscriptions);
	}

}
