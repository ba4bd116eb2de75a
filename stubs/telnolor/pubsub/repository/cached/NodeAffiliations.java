// Stand-in for a cached node's affiliations: changes are collected, written to the database, then merged.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.TreeMap;

import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.xmpp.jid.BareJID;

public class NodeAffiliations implements IAffiliations {

	private final Map<BareJID, UsersAffiliation> affiliations = new TreeMap<>();
	private final Map<BareJID, UsersAffiliation> changed = new TreeMap<>();

	public NodeAffiliations(Map<BareJID, UsersAffiliation> affiliations) {
		this.affiliations.putAll(affiliations);
	}

	public UsersAffiliation getAffiliation(BareJID jid) {
		return affiliations.get(jid);
	}

	public void changeAffiliation(BareJID jid, Affiliation affiliation) {
		changed.put(jid, new UsersAffiliation(affiliation));
	}

	public Map<BareJID, UsersAffiliation> getChanged() {
		return changed;
	}

	@Override
	public boolean isChanged() {
		return !changed.isEmpty();
	}

	public void merge() {
		affiliations.putAll(changed);
		changed.clear();
	}
}
