// Stand-in for the repository's affiliation of one JID to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Affiliation;

public class UsersAffiliation {

	private final Affiliation affiliation;

	public UsersAffiliation(Affiliation affiliation) {
		this.affiliation = affiliation;
	}

	public Affiliation getAffiliation() {
		return affiliation;
	}
}
