/*
 * Decides which cluster nodes handle each pubsub packet and shares this node's pubsub changes with
 * the other nodes. getNodesForPacket routes a packet to this node alone, to all connected nodes,
 * or to the node chosen for the service JID. The change callbacks and the item published and
 * retracted event handlers add Element records to a per-thread queue. packetProcessed sends that
 * queue as a "nodes-changed-cmd" command to the connected nodes. The per-thread filterResponse id
 * links getNodesForPacket to filterOutPacket and wrapNodeConfig, and wrapNodeSubscriptions limits
 * publish recipients to the subscribers this node serves.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.modules.RetractItemModule;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class ClusteredNodeStrategy
		extends AbstractStrategy
		implements StrategyIfc {

	/**
	 * Names of elements found at PUBSUB_PATH that make an iq go to every connected node; one match
	 * among them is enough.
	 */
	public static final String[] FORWARD_ELEMENTS = {"options", "default"};
	private static final Logger logger = Logger.getLogger(ClusteredNodeStrategy.class.getCanonicalName());
	/**
	 * Element path iq/pubsub/publish, used by sendException to recognise publish requests.
	 */
	private static final String[] pubSubElements = {"iq", "pubsub", "publish"};
	@Inject
	private NodesChangedCommand nodesChangedCommand;
	/**
	 * Per-thread id of a forwarded non-get iq that this node is handling. getNodesForPacket sets
	 * it, filterOutPacket and wrapNodeConfig read it, and packetProcessed clears it.
	 */
	private final ThreadLocal<String> filterResponse = new ThreadLocal<>();

	private final Set<String> forwardElements = new HashSet<>(Arrays.asList(FORWARD_ELEMENTS));
	/**
	 * Per-thread queue of change records built while one packet is processed. packetProcessed
	 * sends it to the other nodes once the packet is finished.
	 */
	protected final ThreadLocal<ArrayDeque<Element>> nodesModifications = ThreadLocal.withInitial(ArrayDeque::new);

	@Override
	public boolean filterOutPacket(Packet packet) {
		// Only result and error iq replies are checked, so requests and other stanzas are never
		// flagged.
		if (packet.getElemName() == "iq" &&
				(packet.getType() == StanzaType.result || packet.getType() == StanzaType.error)) {

			String idToFilter = filterResponse.get();

			// With no recorded id on this thread nothing is flagged. For example, if "a1" is
			// recorded, a result with id "a1" returns true, while a reply with a missing id or id
			// "b2" returns false.
			if (idToFilter != null) {
				String id = packet.getAttributeStaticStr("id");

				boolean filtered = id != null && id.equals(idToFilter);

				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "filtering result: {0}, idToFilter: {1}, for packet: {2}",
					           new Object[]{filtered, idToFilter, packet});
				}

				return filtered;
			}
		}

		return false;
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		super.setClusterController(cl_controller);
		// Registers the injected command object with the cluster controller so that the controller
		// has a listener for incoming commands; the injection must have happened before this call.
		cl_controller.setCommandListener(nodesChangedCommand);
	}

	@Override
	public List<JID> getNodesForPacket(Packet packet) throws PubSubException {
		// Presence sent by the pubsub component itself stays on this node. Any other presence goes
		// to every connected node, this one included.
		if (packet.getElemName() == "presence") {
			if (this.pubSubComponent != null && this.pubSubComponent.getName()
					.equals(packet.getPacketFrom().getLocalpart())) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Presence packet from pubsub component, returning local node, packet: {0}",
					           new Object[]{packet});
				}

				return Collections.singletonList(this.getLocalNodeJid());
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Presence packet - other, returning all nodes, packet: {0}",
				           new Object[]{packet});
			}

			return this.getNodesConnectedWithLocal();
		}

		if (packet.getElemName() == "message") {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Message packet, returning current node, packet: {0}", new Object[]{packet});
			}

			return Collections.singletonList(this.getLocalNodeJid());
		}

		if (packet.getElemName() == "iq") {
			// The first element found at PUBSUB_PATH is treated as the pubsub element; a null or
			// empty list means the iq has no pubsub payload.
			List<Element> elems = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			Element pubSubEl = (elems != null && !elems.isEmpty()) ? elems.get(0) : null;
			if (pubSubEl == null) {
				// Only disco#info results that carry a node attribute are spread, and only when
				// they come from outside the component; all other non-pubsub iqs stay local.
				if (packet.getType() == StanzaType.result) {
					Element query = packet.getElement()
							.getChild("query", "http://jabber.org/protocol/disco#info");
					if (query != null && query.getAttributeStaticStr("node") != null) {
						if (this.pubSubComponent != null && packet.getPacketFrom() != null &&
								this.pubSubComponent.getName()
										.equals(packet.getPacketFrom().getLocalpart())) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST, "IQ packet, forwarded disco#info for CAPS, " +
										"returning local node, packet: {0}", new Object[]{packet});
							}

							return Collections.singletonList(this.getLocalNodeJid());
						}

						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, "IQ packet, disco#info for CAPS, returning all nodes, packet: {0}",
							           new Object[]{packet});
						}

						return this.getNodesConnectedWithLocal();
					}
				}

				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IQ packet, other, returning current node, packet: {0}",
					           new Object[]{packet});
				}

				return Collections.singletonList(this.getLocalNodeJid());
			}

			// A pubsub element with no node attribute is a service-level request, so it goes to
			// the single node that getNodeForServiceJid picks for the recipient's service JID.
			if (pubSubEl.getAttributeStaticStr("node") == null) {
				JID nodeForServiceJid = this.getNodeForServiceJid(packet.getStanzaTo());

				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
					           "IQ packet, configuration or related to nodes, returning dedicated node, nodeJid: {0}, packet: {1}",
					           new Object[]{nodeForServiceJid, packet});
				}

				return Collections.singletonList(nodeForServiceJid);
			}

			// The flag is set if any found element is named "options" or "default"; the OR keeps
			// an earlier match when later elements do not match.
			boolean forward = false;
			if (elems != null) {
				for (Element element : elems) {
					forward |= this.forwardElements.contains(element.getName());
				}
			}

			// A matching request from outside the component is sent to all connected nodes, so
			// each node applies it.
			if ((this.pubSubComponent == null || !this.pubSubComponent.getName()
					.equals(packet.getPacketFrom().getLocalpart())) && forward) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IQ packet, forwarding to all nodes, forwardElementsMatch: {0}, packet: {1}",
					           new Object[]{forward, packet});
				}

				return this.getNodesConnectedWithLocal();
			}

			// A matching request that comes from the component name, and is not a get, keeps its
			// id for the rest of this packet. filterOutPacket then flags the reply with that id,
			// and wrapNodeConfig turns off item persistence for leaf nodes.
			if (forward && packet.getType() != StanzaType.get) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "adding packet to filterResponse, id: {0}, filterResponse: {1}",
					           new Object[]{packet.getAttributeStaticStr("id"), this.filterResponse});
				}

				this.filterResponse.set(packet.getAttributeStaticStr("id"));
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "IQ other packet, local node, packet: {0}", packet);
			}

			return Collections.singletonList(this.getLocalNodeJid());
		}

		// Element names other than presence, message and iq get a null result, not an empty list.
		logger.log(Level.SEVERE, "received unknown packet = {0}", packet);

		return null;
	}

	@Override
	public boolean isLocalNode(BareJID serviceJid, final String node) {
		// Every service and node is treated as local to this cluster node.
		return true;
	}

	@Override
	public void nodeAddedToCollection(BareJID serviceJid, String nodeName, String collection) {
		// In this record the "node" attribute holds the collection and the "child" attribute holds
		// the added node's name; the removal record uses the same layout.
		nodesModifications.get().offer(new Element("child-node-added", new String[]{"service-jid", "node", "child"},
		                                           new String[]{serviceJid.toString(), collection, nodeName}));
	}

	@Override
	public void nodeAddedToRootCollection(BareJID serviceJid, String nodeName) {
		nodesModifications.get().offer(new Element("root-node-added", new String[]{"service-jid", "node"},
		                                           new String[]{serviceJid.toString(), nodeName}));
	}

	@Override
	public void nodeRemovedFromCollection(BareJID serviceJid, String nodeName, String collection) {
		nodesModifications.get().offer(new Element("child-node-removed", new String[]{"service-jid", "node", "child"},
		                                           new String[]{serviceJid.toString(), collection, nodeName}));
	}

	@Override
	public void nodeRemovedFromRootCollection(BareJID serviceJid, String nodeName) {
		nodesModifications.get().offer(new Element("root-node-removed", new String[]{"service-jid", "node"},
		                                           new String[]{serviceJid.toString(), nodeName}));
	}

	@Override
	public void nodeConfigurationChanged(BareJID serviceJid, String nodeName) {
		nodesModifications.get().offer(new Element("node-config-changed", new String[]{"service-jid", "node"},
		                                           new String[]{serviceJid.toString(), nodeName}));
	}

	@Override
	public void nodeAffiliationsChanged(BareJID serviceJid, String nodeName,
	                                    Map<BareJID, UsersAffiliation> changedAffiliations) {
		// Adds one record per changed JID, so an empty map adds nothing.
		Queue<Element> nodesModifications = this.nodesModifications.get();
		for (Map.Entry<BareJID, UsersAffiliation> entry : changedAffiliations.entrySet()) {
			nodesModifications.offer(new Element("node-affiliation-changed", new String[]{"service-jid", "node",
					"jid", "aff"}, new String[]{
					serviceJid.toString(), nodeName, entry.getKey()
					.toString(), entry.getValue().getAffiliation().name()}));
		}
	}

	@Override
	public void nodeSubscriptionsChanged(BareJID serviceJid, String nodeName,
	                                     Map<BareJID, UsersSubscription> changedSubscriptions) {
		Queue<Element> nodesModifications = this.nodesModifications.get();
		for (Map.Entry<BareJID, UsersSubscription> entry : changedSubscriptions.entrySet()) {
			UsersSubscription value = entry.getValue();
			// Writes the subscription id to the record's "id" attribute, next to the subscription
			// state.
			nodesModifications.offer(new Element("node-subscription-changed",
                                                 new String[]{"service-jid", "node", "jid", "sub", "id"},
                                                 new String[]{serviceJid.toString(), nodeName, entry.getKey()
			                                                 .toString(), value.getSubscription().name(),
                                                              value.getSubid()}));
		}
	}

	/**
	 * Sends every record queued on this thread to all connected nodes as one "nodes-changed-cmd"
	 * command, with data from prepareCommandData(null, null). A call with an empty queue still
	 * sends the command.
	 */
	public void notifyNodeConfigurationChanges() {
		List<JID> nodesConnected = this.getNodesConnected();

		Queue<Element> nodesModifications = this.nodesModifications.get();
		// The queue is taken before the ThreadLocal is cleared, so the records being sent are
		// kept, and the next get() on this thread starts a new empty deque.
		this.nodesModifications.remove();

		Map<String, String> data = prepareCommandData(null, null);

		cl_controller.sendToNodes("nodes-changed-cmd", data, nodesModifications, getLocalNodeJid(), null,
		                          nodesConnected.toArray(new JID[nodesConnected.size()]));

	}

	@HandleEvent
	public void onItemPublishedEvent(PublishItemModule.ItemPublishedEvent event) {
		Element nodeModification = new Element("item-published", new String[]{"service-jid", "node"},
		                                        new String[]{event.serviceJid.toString(), event.node});
		// The published items go into the record as its children, so the other nodes receive the
		// item payloads.
		nodeModification.addChildren(event.itemsToSend);
		nodesModifications.get().offer(nodeModification);
	}

	@HandleEvent
	public void onItemRetractedEvent(RetractItemModule.ItemRetractedEvent event) {
		Element nodeModification = new Element("item-retracted", new String[]{"service-jid", "node"},
		                                       new String[]{event.serviceJid.toString(), event.node});
		nodeModification.addChild(event.notification);
		nodesModifications.get().offer(nodeModification);
	}

	@Override
	public boolean sendException(Packet packet, ComponentException ex) {
		// A publish request whose sender localpart is the component name gets no error sent back;
		// the method returns false instead of calling the superclass.
		if (this.pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart()) &&
				packet.getElement().findChildStaticStr(pubSubElements) != null) {
			return false;
		}

		return super.sendException(packet, ex);
	}

	@Override
	public boolean isOnlineLocally(JID jid) {
		TelnolorRuntime telnolorRuntime = TelnolorRuntime.getTelnolorRuntime();
		// For a local-domain JID that is online in the cluster, the result is whether its session
		// is on this node. Any other JID counts as local when its bare JID's hash maps to this
		// node.
		if (this.pubSubComponent.isLocalDomain(jid.getDomain()) && telnolorRuntime.isJidOnline(jid)) {
			return telnolorRuntime.isJidOnlineLocally(jid);
		}

		return this.isHandledLocally(jid.getBareJID());
	}

	private boolean isHandledLocally(BareJID jid) {
		// The owning node is picked from the bare JID's hashCode; the JID is local only when that
		// node equals localNodeJid.
		JID nodeJid = this.getNodeForHashCode(jid.hashCode());

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "NodeJIDhandleLocally, jid: {0}, nodeJid: {1}", new Object[]{jid, nodeJid});
		}

		return this.localNodeJid.equals(nodeJid);
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) {
		// Persistence is turned off only for leaf node configs, and only while a forwarded request
		// id is recorded on this thread.
		if (nodeConfig instanceof LeafNodeConfig && this.filterResponse.get() != null) {
			// this tells item not to store item to avoid saving it to the repository
			nodeConfig.setValue("pubsub#persist_items", false);

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "forcing item to ignore persistence setting for node "
						+ "{0} on request {1} as item it will be saved by other cluster node",
				           new Object[]{nodeName, this.filterResponse.get()});
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Not wrapping nodeConfig, filterResponse: {0}", this.filterResponse.get());
			}
		}

		return nodeConfig;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions subscriptions) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "wrapNodeSubscriptions[1], nodeSubscriptions: {0}", subscriptions);
		}

		// The returned wrapper changes only getSubscriptionsForPublish; it filters the full
		// subscriber list down to the subscribers this node delivers to.
		return new NodeSubscriptions(subscriptions) {

			@Override
			public UsersSubscription[] getSubscriptionsForPublish() {
				UsersSubscription[] allSubs = super.getSubscriptionsForPublish();

				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "wrapNodeSubscriptions[2], nodeSubscriptions(this): {0}, allSubs: {1}",
					        new Object[]{this, Arrays.asList(allSubs)});
				}

				// A null or empty array is returned as it is, without being copied.
				if (allSubs == null || allSubs.length == 0) {
					return allSubs;
				}

				TelnolorRuntime telnolorRuntime = TelnolorRuntime.getTelnolorRuntime();

				List<UsersSubscription> subs = new ArrayList<>();
				for (UsersSubscription usersSubscription : allSubs) {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "procesing sub: {0}, isLocalDomain: {1}, jidOnline: {2}, onlineLocally: "
								+ "{3}, handleLocally: {4} ", new Object[]{usersSubscription,
						                                                   ClusteredNodeStrategy.this.pubSubComponent
						                                                           .isLocalDomain(
								                                                           usersSubscription.getJid()
										                                                           .getDomain()),
						                                                   telnolorRuntime.isJidOnline(
								                                                   JID.jidInstance(

										                                                   usersSubscription
												                                                   .getJid())),
						                                                   telnolorRuntime.isJidOnlineLocally(
								                                                   usersSubscription
										                                                   .getJid()),
						                                                   ClusteredNodeStrategy.this
								                                                   .isHandledLocally(
										                                                   usersSubscription
												                                                   .getJid()),

						});
					}

					// Uses the same rule as isOnlineLocally. An online local-domain subscriber is
					// kept only if its session is on this node. Every other subscriber is kept
					// only if its bare JID hashes to this node.
					if (ClusteredNodeStrategy.this.pubSubComponent.isLocalDomain(usersSubscription.getJid().getDomain())
							&& telnolorRuntime.isJidOnline(JID.jidInstance(usersSubscription.getJid()))) {
						if (telnolorRuntime.isJidOnlineLocally(usersSubscription.getJid())) {
							subs.add(usersSubscription);
						}
					} else {
						if (ClusteredNodeStrategy.this.isHandledLocally(usersSubscription.getJid())) {
							subs.add(usersSubscription);
						}
					}
				}

				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "wrapNodeSubscriptions[3], subs: {0}", subs);
				}

				return subs.toArray(new UsersSubscription[subs.size()]);
			}
		};
	}

	@Override
	public void packetProcessed() {
		// Clearing the id first stops a later packet on the same thread from being filtered, or
		// from losing persistence, because of a stale id.
		this.filterResponse.remove();

		// get() makes a new empty deque if none is present, so changes are sent only when this
		// packet queued at least one record.
		if (!this.nodesModifications.get().isEmpty()) {
			notifyNodeConfigurationChanges();
		}
		super.packetProcessed();
	}

	@Override
	public void userRemoved(BareJID jid) {
		// The removed user's JID goes into the "service-jid" attribute.
		nodesModifications.get().offer(new Element("user-removed", new String[]{"service-jid"},
		                                           new String[]{jid.toString()}));
	}
}
