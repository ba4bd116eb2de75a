// Stand-in for the pubsub subscription states of a JID to a node.
package telnolor.pubsub;

public enum Subscription {
	none, pending, unconfigured, subscribed
}
