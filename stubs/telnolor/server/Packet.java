// Stand-in for the server's packet: a stanza with its own sender and receiver inside the server.
package telnolor.server;

import java.util.List;

import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

public class Packet {

	private final Element elem;
	private final JID packetFrom;
	private final JID packetTo;

	public Packet(Element elem) {
		this(elem, jid(elem.getAttributeStaticStr("from")), jid(elem.getAttributeStaticStr("to")));
	}

	public Packet(Element elem, JID packetFrom, JID packetTo) {
		this.elem = elem;
		this.packetFrom = packetFrom;
		this.packetTo = packetTo;
	}

	private static JID jid(String jid) {
		return jid == null ? null : JID.jidInstanceNS(jid);
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	public StanzaType getType() {
		String type = elem.getAttributeStaticStr("type");
		return type == null ? null : StanzaType.valueOf(type);
	}

	public String getAttributeStaticStr(String name) {
		return elem.getAttributeStaticStr(name);
	}

	public JID getStanzaFrom() {
		return jid(elem.getAttributeStaticStr("from"));
	}

	public JID getStanzaTo() {
		return jid(elem.getAttributeStaticStr("to"));
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public JID getPacketTo() {
		return packetTo;
	}

	public List<Element> getElemChildrenStaticStr(String[] path) {
		Element parent = elem.findChildStaticStr(path);
		return parent == null ? null : parent.getChildren();
	}

	public Packet reply(StanzaType type, Element child) {
		Element reply = new Element(elem.getName(), new String[] { "type", "id", "from", "to" },
				new String[] { type.name(), elem.getAttributeStaticStr("id"), elem.getAttributeStaticStr("to"), elem.getAttributeStaticStr("from") });
		if (child != null) {
			reply.addChild(child);
		}
		return new Packet(reply);
	}

	public Packet errorResult(String condition) {
		Element error = new Element("error", new String[] { "type" }, new String[] { "cancel" });
		error.addChild(new Element(condition, new String[] { "xmlns" }, new String[] { "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		return reply(StanzaType.error, error);
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
