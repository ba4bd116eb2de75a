// Stand-in for the server's session runtime: which cluster node holds each user's session, and which node runs here.
package telnolor.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class TelnolorRuntime {

	private static final TelnolorRuntime RUNTIME = new TelnolorRuntime();

	private final Map<JID, JID> sessions = new ConcurrentHashMap<>();
	private final ThreadLocal<JID> localNode = new ThreadLocal<>();

	public static TelnolorRuntime getTelnolorRuntime() {
		return RUNTIME;
	}

	public void setLocalNode(JID node) {
		localNode.set(node);
	}

	/** The user's session is on the given cluster node from now on, or ends when the node is null. */
	public void setSessionNode(JID user, JID node) {
		if (node == null) {
			sessions.remove(user);
		} else {
			sessions.put(user, node);
		}
	}

	public void closeAllSessions() {
		sessions.clear();
	}

	public boolean isJidOnline(JID jid) {
		return isOnline(jid, null);
	}

	public boolean isJidOnlineLocally(JID jid) {
		return isOnline(jid, localNode.get());
	}

	public boolean isJidOnlineLocally(BareJID jid) {
		return isJidOnlineLocally(JID.jidInstance(jid));
	}

	/** A JID without a resource stands for any session of its bare JID. */
	private boolean isOnline(JID jid, JID node) {
		return sessions.entrySet().stream().anyMatch(session -> (jid.getResource() == null
				? session.getKey().getBareJID().equals(jid.getBareJID()) : session.getKey().equals(jid))
				&& (node == null || node.equals(session.getValue())));
	}
}
