package telnolor.pubsub.cluster;

import java.util.List;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * What a cluster strategy needs of the pubsub component.
 */
public interface PubSubComponentClusteredIfc {

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	String getName();

	BareJID getDefHostName();

	boolean isLocalDomain(String domain);
}
