/*
 * Interface for a pubsub repository in a cluster: besides the base repository it offers node cache
 * lookup, hooks for nodes added, nodes removed and users removed, access to a service's root
 * collection set, and clearing of remote nodes.
 */
package telnolor.pubsub.cluster;

import telnolor.component.exceptions.RepositoryException;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.cached.Node;
import telnolor.xmpp.jid.BareJID;

public interface IPubSubRepositoryClustered<T>
		extends IPubSubRepository {

	void clearRemoteNodes();

	Node<T> getNodeFromCache(BareJID serviceName, String nodeName);

	void nodeAdded(BareJID serviceName, String nodeName) throws RepositoryException;

	void nodeRemoved(BareJID serviceName, String nodeName) throws RepositoryException;

	RootCollectionSetIfc getRootCollectionSet(BareJID serviceName) throws RepositoryException;

	void userRemoved(BareJID jid) throws RepositoryException;
}
