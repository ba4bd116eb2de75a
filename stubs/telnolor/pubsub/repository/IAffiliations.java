// Stand-in for a node's affiliations as the repository takes them for an update.
package telnolor.pubsub.repository;

public interface IAffiliations {

	boolean isChanged();
}
