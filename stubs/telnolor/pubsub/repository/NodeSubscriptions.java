// Stand-in for a node's subscriptions as the database hands them out, ordered by JID.
package telnolor.pubsub.repository;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import telnolor.pubsub.Subscription;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

public class NodeSubscriptions {

	protected static final Logger log = Logger.getLogger(NodeSubscriptions.class.getCanonicalName());

	protected final Map<BareJID, UsersSubscription> subs = new TreeMap<>();

	public NodeSubscriptions(UsersSubscription... subscriptions) {
		for (UsersSubscription subscription : subscriptions) {
			subs.put(subscription.getJid(), subscription);
		}
	}

	public UsersSubscription[] getSubscriptions() {
		return subs.values().toArray(new UsersSubscription[0]);
	}

	public UsersSubscription[] getSubscriptionsForPublish() {
		return subs.values().stream().filter(sub -> sub.getSubscription() == Subscription.subscribed).toArray(UsersSubscription[]::new);
	}

	public String getSubscriptionId(BareJID jid) {
		UsersSubscription subscription = subs.get(jid);
		return subscription == null ? null : subscription.getSubid();
	}
}
