// Stand-in for a node's subscriptions as the repository takes them for an update.
package telnolor.pubsub.repository;

public interface ISubscriptions {

	boolean isChanged();
}
