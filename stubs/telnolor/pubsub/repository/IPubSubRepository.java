// Stand-in for the pubsub repository interface, with the set of a service's root collection nodes.
package telnolor.pubsub.repository;

import java.util.Set;

import telnolor.component.exceptions.RepositoryException;
import telnolor.xmpp.jid.BareJID;

public interface IPubSubRepository {

	void forgetConfiguration(BareJID serviceJid, String nodeName) throws RepositoryException;

	interface RootCollectionSetIfc extends Set<String> {
	}
}
