// Stand-in for the pubsub component's publish module: stores the items, fires the event, notifies the subscribers.
package telnolor.pubsub.modules;

import java.util.List;

import telnolor.component.exceptions.RepositoryException;
import telnolor.eventbus.EventBus;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class PublishItemModule {

	@Inject
	private CachedPubSubRepository<?> repository;

	@Inject
	private EventBus eventBus;

	@Inject(bean = "service")
	private PubSubComponent component;

	public static class ItemPublishedEvent {

		public final BareJID serviceJid;
		public final String node;
		public final List<Element> itemsToSend;

		public ItemPublishedEvent(BareJID serviceJid, String node, List<Element> itemsToSend) {
			this.serviceJid = serviceJid;
			this.node = node;
			this.itemsToSend = itemsToSend;
		}
	}

	public void publish(BareJID serviceJid, String node, AbstractNodeConfig nodeConfig, List<Element> items) throws RepositoryException {
		if (nodeConfig.isPersistItem()) {
			items.forEach(item -> repository.getPubSubDAO().writeItem(serviceJid, node, item.getAttributeStaticStr("id"), item));
		}
		eventBus.fire(new ItemPublishedEvent(serviceJid, node, items));
		sendNotifications(serviceJid, node, items);
	}

	public void sendNotifications(BareJID serviceJid, String node, List<Element> items) throws RepositoryException {
		for (UsersSubscription subscription : repository.getNodeSubscriptions(serviceJid, node).getSubscriptionsForPublish()) {
			Element itemsElem = new Element("items", new String[] { "node" }, new String[] { node });
			itemsElem.addChildren(items);
			Element event = new Element("event", new String[] { "xmlns" }, new String[] { "http://jabber.org/protocol/pubsub#event" });
			event.addChild(itemsElem);
			Element message = new Element("message", new String[] { "from", "to" },
					new String[] { serviceJid.toString(), subscription.getJid().toString() });
			message.addChild(event);
			component.addOutPacket(new Packet(message));
		}
	}
}
