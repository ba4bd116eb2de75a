// Stand-in for the server's bare JID: localpart@domain, compared and hashed by its text.
package telnolor.xmpp.jid;

public class BareJID implements Comparable<BareJID> {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		int at = jid.indexOf('@');
		return new BareJID(at < 0 ? null : jid.substring(0, at), jid.substring(at + 1));
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BareJID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(BareJID other) {
		return toString().compareTo(other.toString());
	}
}
