// Stand-in for a node's stored data as the database hands it out.
package telnolor.pubsub.repository;

import java.util.Date;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.jid.BareJID;

public interface INodeMeta {

	Object getNodeId();

	AbstractNodeConfig getNodeConfig();

	BareJID getCreator();

	Date getCreationTime();
}
