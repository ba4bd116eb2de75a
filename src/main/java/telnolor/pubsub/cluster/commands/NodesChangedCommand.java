/*
 * Applies repository changes reported by other cluster nodes to this node's cached data, and sends
 * notifications for published or retracted items. executeCommand drains the packet queue. It
 * treats each element's name as the action and its service-jid and node attributes as the target.
 * Node additions and removals update the cached parent or the root collection set, then tell the
 * repository. Config changes go to forgetConfiguration. Affiliation and subscription changes patch
 * the node only when it is cached. A RepositoryException affects only the packet that raised it.
 */
package telnolor.pubsub.cluster.commands;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.Affiliation;
import telnolor.pubsub.Subscription;
import telnolor.pubsub.cluster.AbstractStrategy;
import telnolor.pubsub.cluster.IPubSubRepositoryClustered;
import telnolor.pubsub.cluster.StrategyIfc;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.cached.NodeAffiliations;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Main command used for propagating changes in data repository between cluster
 * nodes.
 */
@Bean(name = "nodesChangedCmd", parent = AbstractStrategy.class, active = true)
public class NodesChangedCommand
		extends CommandListenerAbstract {

	/**
	 * Name passed to the superclass constructor; commands sent under this name reach
	 * executeCommand.
	 */
	public static final String NODES_CHANGED_CMD = "nodes-changed-cmd";
	/**
	 * These values are matched against each packet's element name in the switch.
	 */
	public static final String USER_REMOVED = "user-removed";
	public static final String CHILD_NODE_ADDED = "child-node-added";
	public static final String CHILD_NODE_REMOVED = "child-node-removed";
	public static final String ROOT_NODE_ADDED = "root-node-added";
	public static final String ROOT_NODE_REMOVED = "root-node-removed";
	public static final String NODE_CONFIG_CHANGED = "node-config-changed";
	public static final String NODE_AFFILIATION_CHANGED = "node-affiliation-changed";
	public static final String NODE_SUBSCRIPTION_CHANGED = "node-subscription-changed";
	public static final String NODE_ITEM_PUBLISHED = "item-published";
	public static final String NODE_ITEM_RETRACTED = "item-retracted";
	private static final Logger log = Logger.getLogger(NodesChangedCommand.class.getCanonicalName());

	@Inject
	private PublishItemModule publishItemModule;
	@Inject
	private IPubSubRepositoryClustered repo;
	@Inject
	private StrategyIfc strategy;

	public NodesChangedCommand() {
		super(NODES_CHANGED_CMD, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		Element p;
		// Polling removes every handled packet, so the queue is empty afterwards. fromNode,
		// visitedNodes and data are not read.
		while ((p = packets.poll()) != null) {
			try {
				BareJID serviceJid = BareJID.bareJIDInstanceNS(p.getAttributeStaticStr("service-jid"));
				String node = p.getAttributeStaticStr("node");
				switch (p.getName()) {
					case CHILD_NODE_ADDED:
						Node cachedNode = repo.getNodeFromCache(serviceJid, node);
						// If the parent is not cached there is nothing to patch, but nodeAdded is
						// still called either way.
						if (cachedNode != null) {
							cachedNode.childNodeAdded(p.getAttributeStaticStr("child"));
						}
						repo.nodeAdded(serviceJid, node);
						break;
					case CHILD_NODE_REMOVED:
						cachedNode = repo.getNodeFromCache(serviceJid, node);
						if (cachedNode != null) {
							cachedNode.childNodeRemoved(p.getAttributeStaticStr("child"));
						}
						repo.nodeRemoved(serviceJid, node);
						break;
					case ROOT_NODE_ADDED:
						// Root-level nodes have no parent node, so the service's root collection
						// set is edited instead.
						repo.getRootCollectionSet(serviceJid).add(node);
						repo.nodeAdded(serviceJid, node);
						break;
					case ROOT_NODE_REMOVED:
						repo.getRootCollectionSet(serviceJid).remove(node);
						repo.nodeRemoved(serviceJid, node);
						break;
					case NODE_CONFIG_CHANGED:
						repo.forgetConfiguration(serviceJid, node);
						break;
					case NODE_AFFILIATION_CHANGED:
						cachedNode = repo.getNodeFromCache(serviceJid, node);
						// Nothing is recorded for an uncached node. The jid and aff attributes are
						// parsed only inside this check.
						if (cachedNode != null) {
							BareJID jid = BareJID.bareJIDInstanceNS(p.getAttributeStaticStr("jid"));
							Affiliation affiliation = Affiliation.valueOf(p.getAttributeStaticStr("aff"));

							NodeAffiliations nodeAffiliations = cachedNode.getNodeAffiliations();
							nodeAffiliations.changeAffiliation(jid, affiliation);
							nodeAffiliations.merge();
						}
						break;
					case NODE_SUBSCRIPTION_CHANGED:
						cachedNode = repo.getNodeFromCache(serviceJid, node);
						if (cachedNode != null) {
							BareJID jid = BareJID.bareJIDInstanceNS(p.getAttributeStaticStr("jid"));
							Subscription subscription = Subscription.valueOf(p.getAttributeStaticStr("sub"));
							String subscriptionId = p.getAttributeStaticStr("id");

							NodeSubscriptions nodeSubscriptions = cachedNode.getNodeSubscriptions();
							// The received state replaces any subscription the JID has on this node.
							nodeSubscriptions.getChanged().put(jid, new UsersSubscription(jid, subscriptionId, subscription));
							nodeSubscriptions.merge();
						}
						break;
					case NODE_ITEM_PUBLISHED:
					// Both actions pass the packet's child elements on unchanged, so one branch
					// serves both.
					case NODE_ITEM_RETRACTED:
						// Notifications go out only where strategy.isLocalNode holds for this
						// service and node. Other cluster nodes receiving the same packet do
						// nothing.
						if (strategy.isLocalNode(serviceJid, node)) {
							publishItemModule.sendNotifications(serviceJid, node, p.getChildren());
						}
						break;
					case USER_REMOVED:
						// Only service-jid is used here; the node attribute is read but ignored.
						repo.userRemoved(serviceJid);
						break;
					default:
						// Unknown actions are logged at FINER and skipped without failing the
						// command.
						log.log(Level.FINER, "received unknown action: {0} as {1}", new Object[]{p.getName(), p});
				}
			} catch (RepositoryException e) {
				// The failure is logged, not rethrown as ClusterCommandException, and polling goes
				// on with the next packet.
				log.log(Level.WARNING, "execution of command " + NODES_CHANGED_CMD + " for " + p + " failed", e);
			}
		}
	}

}
