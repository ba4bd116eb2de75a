// Stand-in for the pubsub affiliations of a JID to a node.
package telnolor.pubsub;

public enum Affiliation {
	none, outcast, member, publisher, owner
}
