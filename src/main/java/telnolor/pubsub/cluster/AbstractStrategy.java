/*
 * Base for cluster strategies: it holds the injected config, event bus and clustered pubsub
 * component, and registers itself on the event bus in initialize and unregisters in
 * beforeUnregister. It maps a service JID to one cluster node by hashing over the sorted list of
 * connected nodes, local node included. It also builds command data maps and recognises
 * node-configuration pubsub elements by name. Most hooks do nothing or pass their input through,
 * leaving behaviour to subclasses that override them.
 */
package telnolor.pubsub.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.eventbus.EventBus;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public abstract class AbstractStrategy implements Initializable, UnregisterAware, StrategyIfc {

	protected static final String NODE_ATTR = "node";

	protected static final String[] PUBSUB_PATH = { "iq", "pubsub" };

	private static final Logger LOGGER = Logger.getLogger(AbstractStrategy.class.getCanonicalName());

	/**
	 * Names of pubsub child elements that count as node configuration; filled in the constructor
	 * and read by isNodeConfigure.
	 */
	protected final Set<String> nodeConfigureElemNames = new HashSet<String>();

	/**
	 * Supplies userId values when no node name is given; starts at 0, so the first value handed
	 * out is 1.
	 */
	private final AtomicInteger userIdCounter = new AtomicInteger();

	@Inject
	protected PubSubConfig config;

	@Inject
	protected EventBus eventBus;

	/**
	 * Stays null until setPubSubComponent runs, so getLocalNodeJid returns null before that.
	 */
	protected JID localNodeJid;

	@Inject(bean = "service")
	protected PubSubComponentClusteredIfc pubSubComponent;

	protected ClusterControllerIfc cl_controller;

	protected AbstractStrategy() {
		this.nodeConfigureElemNames.add("create");
		this.nodeConfigureElemNames.add("configure");
		this.nodeConfigureElemNames.add("default");
		this.nodeConfigureElemNames.add("delete");
	}

	@Override
	public List<JID> getNodesConnected() {
		return pubSubComponent.getNodesConnected();
	}

	@Override
	public List<JID> getNodesConnectedWithLocal() {
		return pubSubComponent.getNodesConnectedWithLocal();
	}

	@Override
	public JID getLocalNodeJid() {
		return this.localNodeJid;
	}

	protected void setLocalNodeJid(JID local_addr) {
		this.localNodeJid = local_addr;
	}

	public JID getNodeForServiceJid(final JID serviceJID) {
		// Uses the hash of the whole service JID, so every item of one service maps to the same
		// cluster node.
		return getNodeForHashCode(serviceJID.hashCode());
	}

	@Override
	public void nodeConnected(JID node) {
	}

	@Override
	public void nodeDisconnected(JID node) {
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		this.cl_controller = cl_controller;
	}

	@Override
	public void setConfig(PubSubConfig config) {
		this.config = config;
	}

	@Override
	public void setPubSubComponent(PubSubComponentClusteredIfc pubSubComponent) {
		this.pubSubComponent = pubSubComponent;
		// The local JID is built from the component name and the domain of the component's default
		// host name, with null as the last part.
		setLocalNodeJid(JID.jidInstanceNS(pubSubComponent.getName(), pubSubComponent.getDefHostName().getDomain(), null));
	}

	@Override
	public void packetProcessed() {
	}

	@Override
	public boolean sendException(Packet packet, ComponentException e) {
		// Returns true without acting on the packet or exception.
		return true;
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJID, String nodeName, AbstractNodeConfig nodeConfig) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Not wrapping nodeConfig");
		}
		return nodeConfig;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}

	public void initialize() {
		// Registers this object's handlers; beforeUnregister must undo this with unregisterAll.
		eventBus.registerAll(this);
	}

	public void beforeUnregister() {
		eventBus.unregisterAll(this);
	}

	protected JID getNodeForHashCode(int hashCode) {
		List<JID> nodes = this.getNodesConnectedWithLocal();
		// sortJids empties and refills the list returned by getNodesConnectedWithLocal in place,
		// so that list must accept clear and addAll.
		sortJids(nodes);

		// A remainder keeps the sign of hashCode, so Math.abs maps it into 0..size-1. For example,
		// hashCode -7 with 3 nodes gives -7 % 3 = -1, so index 1. An empty node list throws
		// ArithmeticException. The list is sorted, so every node picks the same one.
		final int offset = Math.abs(hashCode % nodes.size());
		return nodes.get(offset);
	}

	protected Map<String, String> prepareCommandData(BareJID serviceJID, String nodeName) {
		// Keys: service-jid only for a non-null service, node and userId both set to nodeName when
		// one is given; without a node name, userId comes from the counter, e.g. "1" on the first
		// such call and "2" on the next.
		Map<String, String> data = new HashMap<String, String>();
		if (serviceJID != null) {
			data.put("service-jid", serviceJID.toString());
		}
		if (nodeName != null) {
			data.put(NODE_ATTR, nodeName);
			data.put("userId", nodeName);
		} else {
			data.put("userId", String.valueOf(userIdCounter.incrementAndGet()));
		}
		return data;
	}

	protected boolean isNodeConfigure(Element pubsubElem) {
		// Compares only the element's name, e.g. "create" gives true and "publish" gives false.
		return this.nodeConfigureElemNames.contains(pubsubElem.getName());
	}

	private void sortJids(final List<JID> allNodes) {
		// Sorts a copy in the JIDs' natural order, then writes it back into the same list so the
		// caller sees the sorted order.
		JID[] arr = allNodes.toArray(new JID[allNodes.size()]);
		Arrays.sort(arr);

		allNodes.clear();
		allNodes.addAll(Arrays.asList(arr));
	}
}
