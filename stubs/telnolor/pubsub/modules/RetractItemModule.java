// Stand-in for the pubsub component's retract module: deletes the item, fires the event, notifies the subscribers.
package telnolor.pubsub.modules;

import java.util.Collections;

import telnolor.component.exceptions.ComponentException;
import telnolor.eventbus.EventBus;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class RetractItemModule {

	@Inject
	private CachedPubSubRepository<?> repository;

	@Inject
	private EventBus eventBus;

	@Inject
	private PublishItemModule publishItemModule;

	public static class ItemRetractedEvent {

		public final BareJID serviceJid;
		public final String node;
		public final Element notification;

		public ItemRetractedEvent(BareJID serviceJid, String node, Element notification) {
			this.serviceJid = serviceJid;
			this.node = node;
			this.notification = notification;
		}
	}

	public void retract(BareJID serviceJid, String node, String itemId) throws ComponentException {
		if (!repository.getPubSubDAO().deleteItem(serviceJid, node, itemId)) {
			throw new PubSubException("item-not-found");
		}
		Element notification = new Element("retract", new String[] { "id" }, new String[] { itemId });
		eventBus.fire(new ItemRetractedEvent(serviceJid, node, notification));
		publishItemModule.sendNotifications(serviceJid, node, Collections.singletonList(notification));
	}
}
