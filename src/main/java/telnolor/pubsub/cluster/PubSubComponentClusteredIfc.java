package telnolor.pubsub.cluster;

import java.util.List;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * What a cluster strategy needs of the pubsub component: its name and default host, its local domains, and the
 * connected cluster nodes in the order that every node sees.
 */
public interface PubSubComponentClusteredIfc {

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	String getName();

	BareJID getDefHostName();

	boolean isLocalDomain(String domain);
}
