// Stand-in for the server's full JID: a bare JID with an optional resource, compared by its text.
package telnolor.xmpp.jid;

public class JID implements Comparable<JID> {

	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	public static JID jidInstance(BareJID bareJid) {
		return new JID(bareJid, null);
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jidInstance(BareJID.bareJIDInstanceNS(jid))
				: new JID(BareJID.bareJIDInstanceNS(jid.substring(0, slash)), jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(BareJID.bareJIDInstanceNS(localpart + "@" + domain), resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getLocalpart() {
		return bareJid.getLocalpart();
	}

	public String getDomain() {
		return bareJid.getDomain();
	}

	public String getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(JID other) {
		return toString().compareTo(other.toString());
	}
}
