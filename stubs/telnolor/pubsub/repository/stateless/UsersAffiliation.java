// Stand-in for the repository's affiliation of one JID to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Affiliation;
import telnolor.xmpp.jid.BareJID;

public class UsersAffiliation {

	private final BareJID jid;
	private final Affiliation affiliation;

	public UsersAffiliation(BareJID jid, Affiliation affiliation) {
		this.jid = jid;
		this.affiliation = affiliation;
	}

	public BareJID getJid() {
		return jid;
	}

	public Affiliation getAffiliation() {
		return affiliation;
	}
}
