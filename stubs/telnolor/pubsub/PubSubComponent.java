// Stand-in for the base pubsub component: it answers the requests sent to a service JID.
package telnolor.pubsub;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.modules.RetractItemModule;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.cached.NodeAffiliations;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;

public class PubSubComponent {

	private static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";

	private static final List<String> ACTIONS = Arrays.asList("create", "configure", "delete", "subscribe", "affiliations", "publish",
			"retract", "options");

	@Inject
	protected CachedPubSubRepository<?> repository;

	@Inject
	private PublishItemModule publishItemModule;

	@Inject
	private RetractItemModule retractItemModule;

	private BareJID defHostName;

	private Consumer<Packet> router;

	public String getName() {
		return "pubsub";
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	public void setDefHostName(BareJID defHostName) {
		this.defHostName = defHostName;
	}

	public void setRouter(Consumer<Packet> router) {
		this.router = router;
	}

	public boolean isLocalDomain(String domain) {
		return "example.com".equals(domain);
	}

	public boolean addOutPacket(Packet packet) {
		router.accept(packet);
		return true;
	}

	public void processPacket(Packet packet) throws ComponentException {
		if (packet.getElemName() != "iq" || packet.getType() == StanzaType.result || packet.getType() == StanzaType.error) {
			return;
		}
		BareJID serviceJid = packet.getStanzaTo().getBareJID();
		Element pubsub = packet.getElement().getChild("pubsub", null);
		Element query = packet.getElement().getChild("query", null);
		Element result = null;
		if (pubsub != null) {
			processPubSub(serviceJid, packet.getStanzaFrom().getBareJID(), pubsub.getChildren().get(0));
		} else if (query != null && DISCO_ITEMS.equals(query.getAttributeStaticStr("xmlns"))) {
			String node = query.getAttributeStaticStr("node");
			if (node != null && repository.getNodeConfig(serviceJid, node) == null) {
				throw new PubSubException("item-not-found");
			}
			result = new Element("query", new String[] { "xmlns", "node" }, new String[] { DISCO_ITEMS, node });
			for (String child : node == null ? repository.getRootCollectionSet(serviceJid) : repository.getChildNodes(serviceJid, node)) {
				result.addChild(new Element("item", new String[] { "jid", "node" }, new String[] { serviceJid.toString(), child }));
			}
		} else if (query != null && query.getChild("remove", null) != null) {
			repository.onUserRemoved(packet.getStanzaFrom().getBareJID());
		} else {
			throw new PubSubException("feature-not-implemented");
		}
		addOutPacket(packet.reply(StanzaType.result, result));
	}

	private void processPubSub(BareJID serviceJid, BareJID from, Element request) throws ComponentException {
		if (!ACTIONS.contains(request.getName())) {
			throw new PubSubException("feature-not-implemented");
		}
		String node = request.getAttributeStaticStr("node");
		AbstractNodeConfig nodeConfig = repository.getNodeConfig(serviceJid, node);
		if (request.getName() == "create") {
			if (nodeConfig != null) {
				throw new PubSubException("conflict");
			}
			repository.createNode(serviceJid, node, from, new LeafNodeConfig());
			return;
		}
		if (nodeConfig == null) {
			throw new PubSubException("item-not-found");
		}
		switch (request.getName()) {
			case "configure":
				for (Element field : request.getChild("x", null).getChildren()) {
					nodeConfig.setValue(field.getAttributeStaticStr("var"), field.getChild("value", null).getCData());
				}
				repository.update(serviceJid, node, nodeConfig);
				break;
			case "delete":
				repository.deleteNode(serviceJid, node);
				break;
			case "subscribe":
				BareJID jid = BareJID.bareJIDInstanceNS(request.getAttributeStaticStr("jid"));
				NodeSubscriptions nodeSubscriptions = repository.getNodeSubscriptions(serviceJid, node);
				if (nodeSubscriptions.getSubscriptionId(jid) == null) {
					nodeSubscriptions.getChanged().put(jid, new UsersSubscription(jid, Integer.toHexString(jid.hashCode()), Subscription.subscribed));
					repository.update(serviceJid, node, nodeSubscriptions);
				}
				break;
			case "affiliations":
				NodeAffiliations nodeAffiliations = repository.getNodeAffiliations(serviceJid, node);
				for (Element affiliation : request.getChildren()) {
					nodeAffiliations.changeAffiliation(BareJID.bareJIDInstanceNS(affiliation.getAttributeStaticStr("jid")),
							Affiliation.valueOf(affiliation.getAttributeStaticStr("affiliation")));
				}
				repository.update(serviceJid, node, nodeAffiliations);
				break;
			case "publish":
				publishItemModule.publish(serviceJid, node, nodeConfig, request.getChildren());
				break;
			case "retract":
				retractItemModule.retract(serviceJid, node, request.getChild("item", null).getAttributeStaticStr("id"));
				break;
		}
	}
}
