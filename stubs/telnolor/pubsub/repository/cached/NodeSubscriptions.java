// Stand-in for a cached node's subscriptions: changes are collected, written to the database, then merged.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.TreeMap;

import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

public class NodeSubscriptions extends telnolor.pubsub.repository.NodeSubscriptions implements ISubscriptions {

	private final Map<BareJID, UsersSubscription> changed = new TreeMap<>();

	public NodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		super(nodeSubscriptions.getSubscriptions());
	}

	public Map<BareJID, UsersSubscription> getChanged() {
		return changed;
	}

	@Override
	public boolean isChanged() {
		return !changed.isEmpty();
	}

	public void merge() {
		subs.putAll(changed);
		changed.clear();
	}
}
